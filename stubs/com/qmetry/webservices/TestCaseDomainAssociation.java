package com.qmetry.webservices;

/**
 * Stand-in for a QMetry SOAP client type (in a real install generated from the server's WSDL):
 * a run of a test case in a test suite on a platform.
 */
public class TestCaseDomainAssociation {

 private int testCaseRunId;

 public int getTestCaseRunId() {
  return testCaseRunId;
 }

 public void setTestCaseRunId(int testCaseRunId) {
  this.testCaseRunId = testCaseRunId;
 }
}
