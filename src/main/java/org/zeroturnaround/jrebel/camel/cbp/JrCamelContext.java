/*
 * Declares four no-argument methods, two of them returning boolean, without implementing any.
 */
package org.zeroturnaround.jrebel.camel.cbp;

public interface JrCamelContext {
  void jr_checkAndReload();
  void jr_check();
  boolean jrTryToReload();
  boolean jrIsReloading();
}
