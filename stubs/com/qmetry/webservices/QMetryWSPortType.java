package com.qmetry.webservices;

import java.util.List;

import javax.jws.WebService;

/**
 * Stand-in for the QMetry SOAP port type (in a real install generated from the server's WSDL):
 * the operations that the connector calls.
 */
@WebService(targetNamespace = "http://www.wso2.org/php")
public interface QMetryWSPortType {

 String login(String username, String password);

 String logout(String token);

 String setScope(String token, String projectName, String releaseName, String buildName);

 List<FolderDetails> listFolders(String token, String folderType);

 List<TestSuiteEntity> listTestSuitesFromFolderId(String token, int folderId);

 List<TestSuiteRunByPlatform> listPlatformsByTestSuite(String token, int testSuiteId);

 List<Entity> listCustomizedList(String token);

 int linkPlatformToTestSuite(String token, int testSuiteId, int platformId);

 List<TestCaseEntity> listTestCasesFromFolderId(String token, int folderId, int recursive);

 List<TestCaseDomainAssociation> getTestCaseRunIds(String token, int testSuiteId, int platformId, int testCaseId);

 String executeTestCaseUsingRunId(String token, int testCaseRunId, String status, String comment);

 String addTestLog(String token, int testSuiteId, int platformId, int testCaseId, int testStepId, String name,
   String info, String content, String type);
}
