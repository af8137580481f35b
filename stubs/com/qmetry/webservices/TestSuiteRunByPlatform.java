package com.qmetry.webservices;

/**
 * Stand-in for a QMetry SOAP client type (in a real install generated from the server's WSDL):
 * a platform linked to a test suite (its id is the platform's id).
 */
public class TestSuiteRunByPlatform extends Entity {

 public TestSuiteRunByPlatform() {
 }

 public TestSuiteRunByPlatform(int id, String name) {
  super(id, name);
 }
}
