package com.qmetry.webservices;

/**
 * Stand-in for a QMetry SOAP client type (in a real install generated from the server's WSDL):
 * a folder of test suites.
 */
public class FolderDetails extends Entity {

 public FolderDetails() {
 }

 public FolderDetails(int id, String name) {
  super(id, name);
 }
}
