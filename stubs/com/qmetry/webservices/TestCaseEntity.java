package com.qmetry.webservices;

/**
 * Stand-in for a QMetry SOAP client type (in a real install generated from the server's WSDL):
 * a test case.
 */
public class TestCaseEntity extends Entity {

 public TestCaseEntity() {
 }

 public TestCaseEntity(int id, String name) {
  super(id, name);
 }
}
