package com.qmetry.webservices;

/**
 * Stand-in for a QMetry SOAP client type (in a real install generated from the server's WSDL):
 * a test suite.
 */
public class TestSuiteEntity extends Entity {

 public TestSuiteEntity() {
 }

 public TestSuiteEntity(int id, String name) {
  super(id, name);
 }
}
