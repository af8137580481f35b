package com.qmetry.webservices;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Stand-in for the QMetry SOAP client's service class (in a real install generated from the
 * server's WSDL): reads the WSDL at the given location and hands out the port.
 */
public class QMetryWS extends Service {

 public QMetryWS(URL wsdlLocation, QName serviceName) {
  super(wsdlLocation, serviceName);
 }

 public QMetryWSPortType getQMetryWSSOAPPortHttp() {
  return getPort(new QName("http://www.wso2.org/php", "QMetryWSSOAPPort_Http"), QMetryWSPortType.class);
 }
}
