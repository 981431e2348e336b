/*
 * Operation labels, such as op=wait, passed when stopping metric timers.
 */
package com.peldavik.s3.tempfiles;

enum MetricOp {

  WAIT("op=wait"),
  PUT("op=put"),
  HASH("op=hash");


  private final String label;



  MetricOp(String op) {
    this.label = op;
  }



  @Override
  public String toString() {
    return label;
  }
}
