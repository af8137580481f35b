package com.qualario.integration.qmetry;

import com.qmetry.webservices.Entity;
import com.qmetry.webservices.FolderDetails;
import com.qmetry.webservices.QMetryWS;
import com.qmetry.webservices.QMetryWSPortType;
import com.qmetry.webservices.TestCaseDomainAssociation;
import com.qmetry.webservices.TestCaseEntity;
import com.qmetry.webservices.TestSuiteEntity;
import com.qmetry.webservices.TestSuiteRunByPlatform;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AFTQMetryConnector<E> {
 /**
  * Getting Logger
  */
 private static final Logger LOGGER = Logger.getLogger(AFTQMetryConnector.class);
 
 /**
  * Qmetry API's require the parameters specified below.
  * They will be read from the config xml
  */
 private URL qmetry_wsdl_location = null;
 private String qmetry_username = null;
 private String qmetry_password = null;
 private String qmetry_folder = null;
 private String qmetry_platform = null;
 
 /**
  * QMetryService object provides the access to all WebService commands  
  */
 private QMetryWS qmetryService = null;
 
 private QMetryWSPortType qmetryPort = null;
 
 private String qmetryNamespace;
 
 private static AFTQMetryConnector<?> qConnector = null;
 
 private String project_name =null;
 private String release_name = null;
 private String build_Name = null;
 private String test_suite = null;
 
 /**
  * The instance is created lazily without synchronization, so concurrent first calls may create
  * more than one.
  */
 public static  AFTQMetryConnector<?> getQmetryInstance(){
    
    if(null == qConnector){
     LOGGER.debug("Creating AFTQmetryConnector instance");
     qConnector =new AFTQMetryConnector<Object>();
     return qConnector;
    }
   return qConnector;
   
   
 }
  
 
public String init(String TCMIntConfigFile){
  
  URL url = null;
  HashMap<String, String> attrMap  = null;
  String token = null;
  // Keys missing from the config give null fields; a missing or bad WSDL URL stops init.
  attrMap = AFTQMetryConnector.readConfigXML(TCMIntConfigFile);
  try {

   url = new URL(attrMap.get("QMetryWSDL"));

  } catch (MalformedURLException e) {
   throw new IllegalArgumentException("Invalid QMetryWSDL in the Qmetry config file [" + TCMIntConfigFile + "]", e);
  }
   
  qmetry_wsdl_location = url;
  qmetry_username = attrMap.get("UserName");
  qmetry_password = attrMap.get("Password");
  qmetryNamespace = "http://www.wso2.org/php";
  project_name = attrMap.get("ProjectName");
  release_name = attrMap.get("ReleaseName");
  build_Name = attrMap.get("BuildName");
  qmetry_folder = attrMap.get("folderName");
  qmetry_platform = attrMap.get("Platform");
  test_suite = attrMap.get("testSuiteName");
  qmetryService = new QMetryWS(qmetry_wsdl_location, new QName(qmetryNamespace, "QMetryWS"));
  qmetryPort = qmetryService.getQMetryWSSOAPPortHttp();
  
  /**
   * Check connection with QMetry instance and get authentication token
   */
  LOGGER.info("Connecting to Qmetry as : " + qmetry_username);
  // A null token is only logged, not treated as an error; callers get null back.
  token = qmetryPort.login(qmetry_username, qmetry_password);
  if (token != null) {
   LOGGER.debug("Qmetry Token Created Successfully");
  } else {
   LOGGER.debug("Failed to create the Qmetry token");
  }
  
  
  return token;
  
  
 }
 
 public void logTestExecutionResult(String token,String manualTestCaseID,String addInfo,String testResult,ArrayList<String> imagePaths,ArrayList<String> serviceRequestPaths,ArrayList<String> serviceResponsePaths) {
  ArrayList<String> imageAbspath = null;
  ArrayList<String> requestAbspath = null;
  ArrayList<String> responseAbspath = null;
  
  try {
    
   if(null != imagePaths){
    // Duplicate paths are removed and the caller's list is rewritten in place, so its order may
    // change after this call.
    HashSet<String> imageSet = new HashSet<String>(imagePaths);
    imagePaths.clear();
    imagePaths.addAll(imageSet);

    imageAbspath = new ArrayList<String>();
    for (Iterator<String> iterator = imageSet.iterator(); iterator.hasNext();) {
     String relPath =  iterator.next();
     String absPath = new File(relPath).getAbsolutePath();
     imageAbspath.add(absPath);

    }
   }
   if(null != serviceRequestPaths){
    HashSet<String> requestSet = new HashSet<String>(serviceRequestPaths);
    serviceRequestPaths.clear();
    serviceRequestPaths.addAll(requestSet);

    requestAbspath = new ArrayList<String>();
    for (Iterator<String> iterator = requestSet.iterator(); iterator.hasNext();) {
     String relPath =  iterator.next();
     String absPath = new File(relPath).getAbsolutePath();
     requestAbspath.add(absPath);

    }
   }
   if(null !=serviceResponsePaths){
    HashSet<String> responseSet = new HashSet<String>(serviceResponsePaths);
    serviceResponsePaths.clear();
    serviceResponsePaths.addAll(responseSet);
    responseAbspath = new ArrayList<String>();
    for (Iterator<String> iterator = responseSet.iterator(); iterator.hasNext();) {
     String relPath =  iterator.next();
     String absPath = new File(relPath).getAbsolutePath();
     responseAbspath.add(absPath);

    }
   }
   // Scope must be set before folders, suites and test cases are listed, since those calls take
   // only the token.
   String message = qmetryPort.setScope(token, project_name, release_name, build_Name);
   LOGGER.info(message);
   // Ids stay 0 when a name is not found; folder and suite lookups return 0 rather than failing in
   // that case.
   int testSuiteId, testCaseId = 0, folderId = 0;
   TestCaseEntity testCaseEntity = null;
   boolean testCaseFound = false;

   LOGGER.debug("Fetching the Qmetry Folder id");
   folderId = getFolderId(token);

   LOGGER.debug("Fetching the Qmetry TestSuite id");
   testSuiteId = getTestSuiteID(token,folderId);

   LOGGER.debug("Fetching the Qmetry Platform id");
   int platformID = getPlatFormID(token, testSuiteId);

   LOGGER.info("Searching for test case with Test Case Name [" + manualTestCaseID + "]");

   List<?> testCases = getAllTestCases(token, folderId);
   Iterator<?> testCaseIterator = testCases.iterator();
   while (testCaseIterator.hasNext()) {
    testCaseEntity = (TestCaseEntity) testCaseIterator.next();
    String testCaseName = testCaseEntity.getName();
    // The name must be the id, or start with it followed by a non-word char, so "Auth_Txn_01"
    // does not match "Auth_Txn_010".
    if (testCaseName.matches("(?s)" + Pattern.quote(manualTestCaseID) + "(\\W.*)?")) {
     testCaseFound = true;
     testCaseId = testCaseEntity.getId();
     LOGGER.debug("Found the test case [" + manualTestCaseID + "]");

     /* Get the TestCaseRunId */

     LOGGER.debug("Getting the dynamic TestCaseRunID ");

     // Only the first run id returned is updated; if the list is empty, nothing is executed but
     // evidence is still attached below.
     List<TestCaseDomainAssociation> testCaseDomainAssociations = qmetryPort.getTestCaseRunIds(token, testSuiteId, platformID, testCaseId);
     Iterator<TestCaseDomainAssociation> iterator = testCaseDomainAssociations.iterator();
     // Only the first run id is executed
     while (iterator.hasNext()) {
      TestCaseDomainAssociation testCaseDomainAssociation = iterator.next();
      int testCaseRunID = testCaseDomainAssociation.getTestCaseRunId();
      LOGGER.error("Executing the test case with TestCase run id [" + testCaseRunID + "]");
      qmetryPort.executeTestCaseUsingRunId(token, testCaseRunID, testResult,"Sample");
      break;
     }
     break;

    }
   }

   // Nothing is executed or attached when the test case is not found
   if (!testCaseFound) {
    return;
   }

   // A null list skips attaching silently, while a list that is empty after de-duplication is
   // logged as an error.
   if (imagePaths != null) {
    if ((null != imageAbspath) && (imageAbspath.size() > 0)) {
     LOGGER.debug("Attaching the Screen shots..");
     attachEvidence(token, addInfo, testSuiteId, platformID, testCaseId, imageAbspath);
    } else {
     LOGGER.error("No Screen Shots available to attach into Qmetry for Test Case : [" + manualTestCaseID + "]");
    }
   }
   
     if ((null != requestAbspath)) {
    	 if((null != requestAbspath) && (requestAbspath.size() > 0)){
    		 LOGGER.debug("Attaching the Service Requests..");
    		 attachEvidence(token, addInfo, testSuiteId, platformID, testCaseId, requestAbspath);
        }else {
      	  LOGGER.error("No Service Requests available to attach into Qmetry for Test Case : [" + manualTestCaseID + "]");
      }
   }
     if ((null !=responseAbspath)) {
    	 if(( null != responseAbspath) && (responseAbspath.size() > 0)){
    		 LOGGER.debug("Attaching the Service Responses..");
    		 attachEvidence(token, addInfo, testSuiteId, platformID, testCaseId, responseAbspath);
    	 }else {
    		 LOGGER.error("No Service Responses available to attach into Qmetry for Test Case : [" + manualTestCaseID + "]");
    	 }	
   }
   

  } catch (SOAPFaultException soapEx) {
   System.out.println("ERROR : " + soapEx.getMessage());
   System.exit(1);
  } catch (Exception ex) {
   System.out.println("ERROR : " + ex.getMessage());
   System.exit(1);
  }

 }

 private int getFolderId(String token) {

  Iterator<?> testFolderIterator = null;
  FolderDetails folderDetails = null;
  String fname;
  int folderID = 0;
  // Folders of type "testsuite" are compared with the configured name ignoring case; with no match
  // the method returns 0.
  List<?> testFolders = qmetryPort.listFolders(token, "testsuite");
  if (testFolders.size() == 0) {
   System.out.println("No Folders with name [" + qmetry_folder + "] found");
  } else {
   System.out.println("Found [" + testFolders.size() + "] Folders");
  }

  testFolderIterator = testFolders.iterator();

  while (testFolderIterator.hasNext()) {
   folderDetails = (FolderDetails) testFolderIterator.next();
   fname = folderDetails.getName();
   System.out.println(fname);

   if (fname.equalsIgnoreCase(qmetry_folder)) {
    folderID = folderDetails.getId();
    break;
   }
  }

  return folderID;
 }

 /**
  * 
  * Using the folder id, finds the id of the configured test suite in that folder.
  * Returns 0 if no test suite with the configured name exists.
  * 
  * @param token
  * @param folderId
  * @return
  * @throws Exception
  */
 private int getTestSuiteID(String token, int folderId) throws Exception {

  int testSuiteId = 0;
  // FolderID needs to be passed
  List<?> testSuites = qmetryPort.listTestSuitesFromFolderId(token, folderId);
  // An empty suite list throws, but a non-empty list with no name match returns 0.
  if (testSuites.size() == 0) {
   LOGGER.error("No Test Suite found");
   throw new Exception("No Test Suite found");
  } else if (testSuites.size() > 1) {
   LOGGER.debug("More than 1 Test Suite found");
  } else {
   LOGGER.debug("Found one Test Suite");
  }

  Iterator<?> testSuiteIterator = testSuites.iterator();
  TestSuiteEntity testSuiteEntity = null;
  while (testSuiteIterator.hasNext()) {
   testSuiteEntity = (TestSuiteEntity) testSuiteIterator.next();
   String testSuiteName = testSuiteEntity.getName();
   LOGGER.info("Test Suite : [" + testSuiteEntity.getName() + "]");
   if (testSuiteName.equalsIgnoreCase(test_suite)) {
    LOGGER.info("Found the Test Suite [" + test_suite + "]");
    testSuiteId = testSuiteEntity.getId();
    break;
   }
  }
  return testSuiteId;
 }

 /**
  * 
  * Returns the id of the platform found by name among the platforms already linked with the test suite. Otherwise it
  * iterates through all the platforms of the project; if it finds the platform (by name), it links that platform with the
  * test suite, otherwise it throws a "Platform does not exists with this project" exception.
  * 
  * @param token
  * @param testSuiteId
  * @return
  * @throws Exception
  */
 @SuppressWarnings({ "unchecked", "rawtypes" })
 private int getPlatFormID(String token, int testSuiteId) throws Exception {
  int linkedPlatform = 0;
  List<?> linkedPlatformList;
  linkedPlatformList = qmetryPort.listPlatformsByTestSuite(token, testSuiteId);
  Iterator<?> linkedPlatforms = linkedPlatformList.iterator();
  if (linkedPlatformList.size() > 0) {
   while (linkedPlatforms.hasNext()) {
    TestSuiteRunByPlatform platDetails = (TestSuiteRunByPlatform) linkedPlatforms.next();
    if (platDetails.getName().equalsIgnoreCase(qmetry_platform)) {
     LOGGER.debug("Found the platform [" + platDetails.getName() + "]");
     linkedPlatform = platDetails.getId();
     break;
    }
   }
  }

  // If it founds a platformID in above logic, no need to check in this logic, so
  // ,need to check condition
  if (linkedPlatform == 0) {
   List<?> allPlatformList;
   allPlatformList = qmetryPort.listCustomizedList(token);
   Iterator<?> allPlatforms = allPlatformList.iterator();

   if (allPlatformList.size() == 0) {
    LOGGER.error("No platform configured with this project");
    throw new Exception("No platform configured with this project");
   }

   while (allPlatforms.hasNext()) {
    Entity platform = (Entity) allPlatforms.next();
    // Every platform name is printed so a wrong name can be cross checked
    System.out.println(platform.getName());
    if ((platform.getName().equalsIgnoreCase(qmetry_platform))) {
     LOGGER.debug("Found the platform [" + platform.getName() + "]");
     linkedPlatform = platform.getId();
     break;
    }
   }

   // An id of 0 means no platform name matched, which is treated as not found.
   if (linkedPlatform == 0) {
    LOGGER.error("Platform does not exists with this project");
    throw new Exception("Platform does not exists with this project");
   } else {
    /* linking platform with testuite */
    int linkId = qmetryPort.linkPlatformToTestSuite(token, testSuiteId, linkedPlatform);

    LOGGER.debug("Platform ID: " + linkedPlatform + " linked with Test Suite ID: " + testSuiteId
      + " (Internal Link ID: " + linkId + ")");
   }
  }
  return linkedPlatform;
 }

 /**
  * It returns the test cases listed from folder id 0; the given folder id is not used.
  * 
  * @param token
  * @param folderId
  * @return
  */
 @SuppressWarnings("unused")
 private List<?> getAllTestCases(String token, int folderId) {
  // Folder id 0 is passed instead of folderId, so the listing does not depend on the folder found
  // by name.
  List<?> testCases = qmetryPort.listTestCasesFromFolderId(token, 0, 1);

  if (testCases.size() == 0) {
   LOGGER.error("No Test Case found in the Test Suite");
  }
  return testCases;
 }

 /**
  * Reads each evidence file, encodes it as Base64 and attaches it to the test case as a test log.
  * 
  * @param token
  * @param addInfo
  * @param testSuiteId
  * @param platformId
  * @param testCaseId
  * @param evidences
  * @throws FileNotFoundException
  */
 private void attachEvidence(String token, String addInfo, int testSuiteId, int platformId, int testCaseId,
   ArrayList<String> evidences) throws FileNotFoundException {
  String fileName = null;
  LOGGER.debug("Parsing the Evidence..");
  // The addInfo argument is always replaced here, so the caller's value never reaches the test
  // log.
  addInfo = "SnapShot Evidence";
  
  for (String evidence : evidences) {
   fileName = new File(evidence).getName();
   File file = new File(evidence);
   
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   // If a file cannot be read, the error is printed and the file is not attached.
   try {

    InputStream fis = new FileInputStream(file);
    InputStream is = new BufferedInputStream(fis);

    int count = 0;
    byte[] buf = new byte[16384];
    while ((count = is.read(buf)) != -1) {
     if (count > 0)
      baos.write(buf, 0, count);
    }
    is.close();
   } catch (Exception e) {

    e.printStackTrace();
    continue;
   }
 
   char[] encoded = encodeBase64(baos.toByteArray());
   // Only the file name, not the full path, is sent as the log name.
   qmetryPort.addTestLog(token, testSuiteId, platformId, testCaseId, 0, fileName, addInfo, new String(encoded),
     "attachment");
   LOGGER.info("Successfully attached the Evidence" + fileName);

  }
 }

 /**
  * encodes a <code>byte[]</code> into a Base64 encoded <code>char[]</code>. This method implements all of the
  * encoding functions.
  * 
  * @param data
  *           The input data
  * @return encoded buffer
  * @exception NullPointerException
  *               If <code>data</code> is <code>null</code>.
  */
 private char[] encodeBase64(byte[] data) {
  char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
    .toCharArray();

  // Output holds 4 chars per started group of 3 bytes, e.g. 5 bytes give ((5+2)/3)*4 = 8 chars; an
  // empty array gives an empty result.
  char[] out = new char[((data.length + 2) / 3) * 4];
  for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
   boolean quad = false;
   boolean triple = false;
   // Masking with 0xFF turns a negative byte into 0..255 before shifting, so sign bits do not leak
   // into the 24-bit group.
   int val = (0xFF & data[i]);
   val <<= 8;
   if ((i + 1) < data.length) {
    val |= (0xFF & data[i + 1]);
    triple = true;
   }
   val <<= 8;
   if ((i + 2) < data.length) {
    val |= (0xFF & data[i + 2]);
    quad = true;
   }
   // Index 64 is the trailing '=' in the alphabet, so a group with only 1 or 2 real bytes is
   // padded with one or two '=' chars.
   out[index + 3] = alphabet[(quad ? (val & 0x3F) : 64)];
   val >>= 6;
   out[index + 2] = alphabet[(triple ? (val & 0x3F) : 64)];
   val >>= 6;
   out[index + 1] = alphabet[val & 0x3F];
   val >>= 6;
   out[index + 0] = alphabet[val & 0x3F];
  }
  return out;
 }

 public void exitQmetry(String token) {
  LOGGER.info("Logging off from Qmetry");
  String logoutMsg = qmetryPort.logout(token);
  LOGGER.info(logoutMsg);
 }

 /*
  * Parse the config xml file
  * 
  * Returns the attribute values of the children of the Config element, keyed by element name
  */
 private static HashMap<String, String> readConfigXML(String TCMIntConfigFile) {

  LOGGER.debug("Parsing the Qmetry Config file");

  File file = null;
  Document doc = null;
  DocumentBuilder db = null;
  DocumentBuilderFactory dbf = null;
  NodeList nodeList;
  HashMap<String, String> attrMap = null;

  try {
   file = new File(TCMIntConfigFile);
   dbf = DocumentBuilderFactory.newInstance();
   // External entities and DTDs are not resolved
   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
   dbf.setExpandEntityReferences(false);
   db = dbf.newDocumentBuilder();
   doc = db.parse(file);

  } catch (FileNotFoundException e) {
   throw new IllegalArgumentException("Cannot read the Qmetry config file [" + TCMIntConfigFile + "]", e);
  } catch (ParserConfigurationException e) {
   throw new IllegalArgumentException("Cannot read the Qmetry config file [" + TCMIntConfigFile + "]", e);
  } catch (SAXException e) {
   throw new IllegalArgumentException("Cannot read the Qmetry config file [" + TCMIntConfigFile + "]", e);
  } catch (IOException e) {
   throw new IllegalArgumentException("Cannot read the Qmetry config file [" + TCMIntConfigFile + "]", e);
  }
  doc.getDocumentElement().normalize();
  nodeList = doc.getElementsByTagName("Config");

  int nodeListLength = nodeList.getLength();

  // A new map is made for each Config element, so only the last one is returned; null if there is
  // none.
  for (int i = 0; i < nodeListLength; i++) {
   attrMap = new HashMap<String, String>();
   Node node = nodeList.item(i);
   NodeList childNodeList = node.getChildNodes();
   int childNodeListLength = childNodeList.getLength();

   for (int j = 0; j < childNodeListLength; j++) {
    Node childNode = childNodeList.item(j);

    // Only elements are read; text and whitespace children are skipped.
    if (childNode.getNodeType() == Node.ELEMENT_NODE) {

     String childNodeName = childNode.getNodeName();
     int attrLength = childNode.getAttributes().getLength();

     // Every attribute of an element is stored under the element name, so when an element has
     // several attributes the last one wins.
     for (int k = 0; k < attrLength; k++) {
      String attributeValue = childNode.getAttributes().item(k).getNodeValue();

      attrMap.put(childNodeName, attributeValue);

     }
    }
   }
  }
  return attrMap;
 }

}
