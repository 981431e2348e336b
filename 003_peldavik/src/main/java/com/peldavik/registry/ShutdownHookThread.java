/*
 * JVM shutdown hook that stops the registry server, printing any Exception's stack trace instead
 * of letting it escape.
 */
package com.peldavik.registry;

class ShutdownHookThread extends Thread {
   final RegistryServer2 service;

   ShutdownHookThread(RegistryServer2 service) {
      this.service = service;
   }

   @Override
   public void run() {
   try {
          service.shutdown();
      } catch (Exception e) {
          e.printStackTrace();
      }
   }
}
