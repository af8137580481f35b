package com.qmetry.webservices;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the QMetry server, which can't be had here: a small SOAP endpoint serving the
 * operations of QMetryWSPortType at http://localhost:PORT/QMetryWS (WSDL at ?wsdl). Its state is
 * loaded from a data file (see qmetry-data.xml beside the package) and kept in memory; each change
 * is printed on one line.
 * 
 * Usage: QMetryStandIn dataFile port
 */
@WebService(serviceName = "QMetryWS", portName = "QMetryWSSOAPPort_Http", targetNamespace = "http://www.wso2.org/php", endpointInterface = "com.qmetry.webservices.QMetryWSPortType")
public class QMetryStandIn implements QMetryWSPortType {

 /** A test case run: a test case of a suite on a platform, with its status once executed. */
 public static class Run {
  public int id, testSuiteId, platformId, testCaseId;
  public String status, comment;
 }

 /** A test log added to a test case of a suite on a platform. */
 public static class TestLog {
  public int testSuiteId, platformId, testCaseId;
  public String name, info, type;
  public byte[] bytes;
 }

 private static class Suite {
  int id, folderId;
  String name;
  List<TestCaseEntity> testCases = new ArrayList<TestCaseEntity>();
  // platform id to link id
  Map<Integer, Integer> links = new LinkedHashMap<Integer, Integer>();
 }

 public final List<Run> runs = new ArrayList<Run>();
 public final List<TestLog> testLogs = new ArrayList<TestLog>();
 public final Set<String> tokens = new HashSet<String>();

 private final Element data;
 private final List<FolderDetails> folders = new ArrayList<FolderDetails>();
 private final List<Suite> suites = new ArrayList<Suite>();
 private final List<Entity> platforms = new ArrayList<Entity>();
 private int lastId = 5000;
 private Endpoint endpoint;

 public QMetryStandIn(String dataFile) throws Exception {
  data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile)).getDocumentElement();
  NodeList nodes = data.getElementsByTagName("platform");
  for (int i = 0; i < nodes.getLength(); i++) {
   Element platform = (Element) nodes.item(i);
   platforms.add(new Entity(Integer.parseInt(platform.getAttribute("id")), platform.getAttribute("name")));
  }
  nodes = data.getElementsByTagName("suite");
  for (int i = 0; i < nodes.getLength(); i++) {
   Element element = (Element) nodes.item(i);
   Element folder = (Element) element.getParentNode();
   Suite suite = new Suite();
   suite.id = Integer.parseInt(element.getAttribute("id"));
   suite.name = element.getAttribute("name");
   suite.folderId = Integer.parseInt(folder.getAttribute("id"));
   if (suites.stream().noneMatch(s -> s.folderId == suite.folderId)) {
    folders.add(new FolderDetails(suite.folderId, folder.getAttribute("name")));
   }
   NodeList cases = element.getElementsByTagName("testcase");
   for (int j = 0; j < cases.getLength(); j++) {
    Element testCase = (Element) cases.item(j);
    suite.testCases.add(new TestCaseEntity(Integer.parseInt(testCase.getAttribute("id")), testCase.getAttribute("name")));
   }
   suites.add(suite);
   for (String platformId : element.getAttribute("platforms").split(" ")) {
    link(suite, Integer.parseInt(platformId));
   }
  }
 }

 public static void main(String[] args) throws Exception {
  new QMetryStandIn(args[0]).start(Integer.parseInt(args[1]));
 }

 public void start(int port) {
  endpoint = Endpoint.publish("http://localhost:" + port + "/QMetryWS", this);
  System.out.println("QMetry stand-in serving at http://localhost:" + port + "/QMetryWS?wsdl");
 }

 public void stop() {
  endpoint.stop();
 }

 private void checkToken(String token) {
  if (!tokens.contains(token)) {
   throw new WebServiceException("Invalid or expired token");
  }
 }

 private Suite suite(String token, int testSuiteId) {
  checkToken(token);
  for (Suite suite : suites) {
   if (suite.id == testSuiteId) {
    return suite;
   }
  }
  throw new WebServiceException("No test suite with id " + testSuiteId);
 }

 private int link(Suite suite, int platformId) {
  if (platforms.stream().noneMatch(p -> p.getId() == platformId)) {
   throw new WebServiceException("No platform with id " + platformId);
  }
  Integer linkId = suite.links.get(platformId);
  if (linkId == null) {
   linkId = ++lastId;
   suite.links.put(platformId, linkId);
   for (TestCaseEntity testCase : suite.testCases) {
    Run run = new Run();
    run.id = ++lastId;
    run.testSuiteId = suite.id;
    run.platformId = platformId;
    run.testCaseId = testCase.getId();
    runs.add(run);
   }
  }
  return linkId;
 }

 public String login(String username, String password) {
  if (!data.getAttribute("user").equals(username) || !data.getAttribute("password").equals(password)) {
   System.out.println("login refused for user [" + username + "]");
   return null;
  }
  String token = UUID.randomUUID().toString();
  tokens.add(token);
  System.out.println("login of [" + username + "], token " + token);
  return token;
 }

 public String logout(String token) {
  checkToken(token);
  tokens.remove(token);
  System.out.println("logout of token " + token);
  return "Logged out";
 }

 public String setScope(String token, String projectName, String releaseName, String buildName) {
  checkToken(token);
  if (!data.getAttribute("project").equals(projectName) || !data.getAttribute("release").equals(releaseName)
    || !data.getAttribute("build").equals(buildName)) {
   throw new WebServiceException("No scope " + projectName + "/" + releaseName + "/" + buildName);
  }
  String message = "Scope set to project [" + projectName + "], release [" + releaseName + "], build [" + buildName + "]";
  System.out.println(message);
  return message;
 }

 public List<FolderDetails> listFolders(String token, String folderType) {
  checkToken(token);
  return "testsuite".equals(folderType) ? folders : new ArrayList<FolderDetails>();
 }

 public List<TestSuiteEntity> listTestSuitesFromFolderId(String token, int folderId) {
  checkToken(token);
  List<TestSuiteEntity> list = new ArrayList<TestSuiteEntity>();
  for (Suite suite : suites) {
   if (suite.folderId == folderId) {
    list.add(new TestSuiteEntity(suite.id, suite.name));
   }
  }
  return list;
 }

 public List<TestSuiteRunByPlatform> listPlatformsByTestSuite(String token, int testSuiteId) {
  Suite suite = suite(token, testSuiteId);
  List<TestSuiteRunByPlatform> list = new ArrayList<TestSuiteRunByPlatform>();
  for (Entity platform : platforms) {
   if (suite.links.containsKey(platform.getId())) {
    list.add(new TestSuiteRunByPlatform(platform.getId(), platform.getName()));
   }
  }
  return list;
 }

 public List<Entity> listCustomizedList(String token) {
  checkToken(token);
  return platforms;
 }

 public int linkPlatformToTestSuite(String token, int testSuiteId, int platformId) {
  int linkId = link(suite(token, testSuiteId), platformId);
  System.out.println("platform " + platformId + " linked to test suite " + testSuiteId + " (link " + linkId + ")");
  return linkId;
 }

 public List<TestCaseEntity> listTestCasesFromFolderId(String token, int folderId, int recursive) {
  checkToken(token);
  if (folderId != 0) {
   throw new WebServiceException("No test case folder with id " + folderId);
  }
  // The root folder holds every test case of the project
  Map<Integer, TestCaseEntity> testCases = new LinkedHashMap<Integer, TestCaseEntity>();
  for (Suite suite : suites) {
   suite.testCases.forEach(testCase -> testCases.put(testCase.getId(), testCase));
  }
  return new ArrayList<TestCaseEntity>(testCases.values());
 }

 public List<TestCaseDomainAssociation> getTestCaseRunIds(String token, int testSuiteId, int platformId, int testCaseId) {
  checkToken(token);
  List<TestCaseDomainAssociation> list = new ArrayList<TestCaseDomainAssociation>();
  for (Run run : runs) {
   if (run.testSuiteId == testSuiteId && run.platformId == platformId && run.testCaseId == testCaseId) {
    TestCaseDomainAssociation association = new TestCaseDomainAssociation();
    association.setTestCaseRunId(run.id);
    list.add(association);
   }
  }
  return list;
 }

 public String executeTestCaseUsingRunId(String token, int testCaseRunId, String status, String comment) {
  checkToken(token);
  for (Run run : runs) {
   if (run.id == testCaseRunId) {
    run.status = status;
    run.comment = comment;
    System.out.println("run " + run.id + " of test case " + run.testCaseId + " (suite " + run.testSuiteId + ", platform "
      + run.platformId + ") set to " + status + ": " + comment);
    return "Test case run " + testCaseRunId + " executed";
   }
  }
  throw new WebServiceException("No test case run with id " + testCaseRunId);
 }

 public String addTestLog(String token, int testSuiteId, int platformId, int testCaseId, int testStepId, String name,
   String info, String content, String type) {
  if (getTestCaseRunIds(token, testSuiteId, platformId, testCaseId).isEmpty()) {
   throw new WebServiceException("Test case " + testCaseId + " has no run in suite " + testSuiteId + " on platform " + platformId);
  }
  TestLog log = new TestLog();
  log.testSuiteId = testSuiteId;
  log.platformId = platformId;
  log.testCaseId = testCaseId;
  log.name = name;
  log.info = info;
  log.type = type;
  log.bytes = Base64.getDecoder().decode(content);
  testLogs.add(log);
  System.out.println("test log [" + name + "] (" + info + ", " + log.bytes.length + " bytes, " + type + ") on test case "
    + testCaseId + " (suite " + testSuiteId + ", platform " + platformId + ")");
  return "Test log added";
 }
}
