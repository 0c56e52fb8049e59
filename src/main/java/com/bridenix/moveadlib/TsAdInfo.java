/*
 * Inclusive range of 1-based playlist line numbers to drop as an ad.
 */
package com.bridenix.moveadlib;

public class TsAdInfo {
  public int startLine;
  public int endLine;
}
