package com.qmetry.webservices;

/**
 * Stand-in for a QMetry SOAP client type (in a real install generated from the server's WSDL):
 * an item of a QMetry listing, with its id and name.
 */
public class Entity {

 private int id;
 private String name;

 public Entity() {
 }

 public Entity(int id, String name) {
  this.id = id;
  this.name = name;
 }

 public int getId() {
  return id;
 }

 public void setId(int id) {
  this.id = id;
 }

 public String getName() {
  return name;
 }

 public void setName(String name) {
  this.name = name;
 }
}
