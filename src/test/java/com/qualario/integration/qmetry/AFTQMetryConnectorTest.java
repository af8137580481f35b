/*
 * Tests AFTQMetryConnector end to end against an in-process QMetryStandIn SOAP endpoint loaded
 * from stubs/qmetry-data.xml. The checks read the endpoint's public runs, testLogs and tokens
 * collections, not only the connector's return values. Each test gets a fresh endpoint on a free
 * port from startStandIn. All but the last test log in through connect, which writes a copy of
 * AFTQmetryIntConfig.xml pointed at that port. The last test instead runs
 * QmetryIntegrationTest.main against the shipped config unchanged, so it needs that config's fixed
 * port.
 */
package com.qualario.integration.qmetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qmetry.webservices.QMetryStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the connector's jobs against the QMetry stand-in, started in-process with the sample data.
 */
public class AFTQMetryConnectorTest {

 /**
  * Ids in qmetry-data.xml, used to find runs and logs in the server's collections; results are
  * expected only on CONFIGURED_PLATFORM.
  */
 private static final int TEST_CASE_010 = 1010, LINKED_PLATFORM = 1, CONFIGURED_PLATFORM = 2;

 @Rule
 public TemporaryFolder folder = new TemporaryFolder();

 private QMetryStandIn standIn;
 private int port;

 @Before
 public void startStandIn() throws Exception {
  // Port 0 makes the OS choose a free port; the try block closes the socket so the port can be
  // bound again when start publishes on it.
  try (ServerSocket socket = new ServerSocket(0)) {
   port = socket.getLocalPort();
  }
  standIn = new QMetryStandIn("stubs/qmetry-data.xml");
  standIn.start(port);
 }

 @After
 public void stopStandIn() {
  // Unpublishes the endpoint so the next test can publish its own.
  standIn.stop();
 }

 /** Writes the shipped config, pointed at this test's stand-in, and connects with it. */
 private String connect(String password) throws Exception {
  File config = folder.newFile();
  // Swaps the literal "18089" for this test's port and the quoted "aftpass" for the given
  // password, so connect("wrong") logs in with bad credentials; the source file is read relative
  // to the working directory.
  Files.writeString(config.toPath(), Files.readString(Path.of("AFTQmetryIntConfig.xml"))
    .replace("18089", String.valueOf(port)).replace("\"aftpass\"", "\"" + password + "\""));
  return AFTQMetryConnector.getQmetryInstance().init(config.getPath());
 }

 /**
  * Returns the status of the first run for the case on the platform, which is null until the run
  * is executed; get() throws when no such run exists, so a null result still shows that the run
  * was created.
  */
 private static String status(QMetryStandIn server, int testCaseId, int platformId) {
  return server.runs.stream().filter(r -> r.testCaseId == testCaseId && r.platformId == platformId)
    .findFirst().get().status;
 }

 @Test
 public void connectGivesTokenAndNullOnWrongCredentials() throws Exception {
  String token = connect("aftpass");
  assertNotNull(token);
  assertTrue(standIn.tokens.contains(token));
  // The server's login returns null on a mismatch, and init is expected to pass that null on.
  assertNull(connect("wrong"));
 }

 @Test
 public void recordResultLinksPlatformAndExecutesRun() throws Exception {
  String token = connect("aftpass");
  AFTQMetryConnector.getQmetryInstance().logTestExecutionResult(token, "Auth_Txn_010", "Error", "Pass", null, null, null);
  assertEquals("Pass", status(standIn, TEST_CASE_010, CONFIGURED_PLATFORM));
  // The run on this platform exists but is never executed.
  assertNull(status(standIn, TEST_CASE_010, LINKED_PLATFORM));
  // No file lists were given, so nothing may be uploaded.
  assertTrue(standIn.testLogs.isEmpty());
 }

 @Test
 public void attachEvidenceUploadsEachDistinctFile() throws Exception {
  String token = connect("aftpass");
  Map<String, byte[]> files = new HashMap<String, byte[]>();
  files.put("shot.jpg", new byte[] { (byte) 0xFF, 0x00, (byte) 0x80 });
  files.put("request.xml", new byte[] { '<', 'a', '/', (byte) 0xFE });
  files.put("response.xml", new byte[] { (byte) 0xFB, (byte) 0xEF, '>', 0x7F, (byte) 0x9C });
  for (Map.Entry<String, byte[]> file : files.entrySet()) {
   Files.write(folder.getRoot().toPath().resolve(file.getKey()), file.getValue());
  }
  String shot = new File(folder.getRoot(), "shot.jpg").getPath();
  // The screenshot path is listed twice, yet three logs are expected, one per distinct file.
  AFTQMetryConnector.getQmetryInstance().logTestExecutionResult(token, "Auth_Txn_010", "Error", "Fail",
    new ArrayList<String>(Arrays.asList(shot, shot)),
    new ArrayList<String>(Arrays.asList(new File(folder.getRoot(), "request.xml").getPath())),
    new ArrayList<String>(Arrays.asList(new File(folder.getRoot(), "response.xml").getPath())));
  assertEquals(3, standIn.testLogs.size());
  for (QMetryStandIn.TestLog log : standIn.testLogs) {
   // Matching each log to the file of that name checks that the bytes survive the Base64 round
   // trip done in addTestLog.
   assertArrayEquals(log.name, files.get(log.name), log.bytes);
   assertEquals(TEST_CASE_010, log.testCaseId);
   assertEquals(CONFIGURED_PLATFORM, log.platformId);
  }
 }

 @Test
 public void logOffEndsToken() throws Exception {
  String token = connect("aftpass");
  AFTQMetryConnector.getQmetryInstance().exitQmetry(token);
  assertFalse(standIn.tokens.contains(token));
  // The server has dropped the token, so checkToken makes any call with it throw.
  assertThrows(WebServiceException.class, () -> standIn.setScope(token, "Payments", "Release 1", "Build 1"));
 }

 @Test
 public void unknownTestCaseExecutesAndAttachesNothing() throws Exception {
  String token = connect("aftpass");
  File shot = folder.newFile("shot.jpg");
  AFTQMetryConnector.getQmetryInstance().logTestExecutionResult(token, "Auth_Txn_099", "Error", "Pass",
    new ArrayList<String>(Arrays.asList(shot.getPath())), null, null);
  // Auth_Txn_099 names no test case in the data, so no run anywhere may be executed.
  assertTrue(standIn.runs.stream().allMatch(r -> r.status == null));
  assertTrue(standIn.testLogs.isEmpty());
 }

 @Test
 public void programRecordsResultAgainstShippedConfig() throws Exception {
  // The shipped config names port 18089
  QMetryStandIn programStandIn = new QMetryStandIn("stubs/qmetry-data.xml");
  // The port is fixed because main reads the shipped config unmodified.
  programStandIn.start(18089);
  try {
   QmetryIntegrationTest.main(new String[0]);
  } finally {
   // Stopping in finally frees the port even if main throws.
   programStandIn.stop();
  }
  assertEquals("Pass", status(programStandIn, TEST_CASE_010, CONFIGURED_PLATFORM));
  // The program's evidence paths are Windows paths, not found here, so none is attached
  assertTrue(programStandIn.testLogs.isEmpty());
  // The Pass status proves main logged in, so an empty token set shows it also logged out.
  assertTrue(programStandIn.tokens.isEmpty());
 }
}
