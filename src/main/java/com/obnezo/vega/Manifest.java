package com.obnezo.vega;

//Custom permission for receiving Google Maps
public final class Manifest {
 public static final class permission {
 /**
  * Permission names are compared as exact strings, so this must match the declared name.
  */
 public static final String MAPS_RECEIVE =
 "com.obnezo.vega.permission.MAPS_RECEIVE";
}}
