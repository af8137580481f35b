/*
 * Reports one test result in a fixed order: init reads the config file and logs in to QMetry,
 * returning a token; logTestExecutionResult uses that token to record the result and attach the
 * screenshot, request and response files; exitQmetry then logs out.
 */
package com.qualario.integration.qmetry;

import java.util.ArrayList;

public class  QmetryIntegrationTest {

 public static void main(String[] args) {
  
  String manualTestCaseID, addInfo, testResult = null;
  ArrayList<String> imagePaths = null;
  ArrayList<String> serviceRequestPaths = null;
  ArrayList<String> serviceResponsePaths = null;
  
  
  manualTestCaseID = "Auth_Txn_010";
  addInfo = "Error";
  testResult = "Pass";
  imagePaths = new ArrayList<String>();
  serviceRequestPaths = new ArrayList<String>();
  serviceResponsePaths = new ArrayList<String>();
   imagePaths.add("C:\\AllianceDumps\\QmetryIntegration\\SampleQmetryScreenShot333.jpg");
   imagePaths.add("C:\\AllianceDumps\\QmetryIntegration\\SampleQmetryScreenShot334.jpg");
   serviceRequestPaths.add("C:\\AllianceDumps\\QmetryIntegration\\request4.xml");
   serviceResponsePaths.add("C:\\AllianceDumps\\QmetryIntegration\\response4.xml");
  
  // getQmetryInstance returns the same connector each time, so the fields set here are the ones
  // the later calls read.
  String token = AFTQMetryConnector.getQmetryInstance().init("./AFTQmetryIntConfig.xml");
  AFTQMetryConnector.getQmetryInstance().logTestExecutionResult(token,manualTestCaseID,addInfo,testResult,imagePaths,serviceRequestPaths,serviceResponsePaths);
  AFTQMetryConnector.getQmetryInstance().exitQmetry(token);
  

  
 }
 

}
