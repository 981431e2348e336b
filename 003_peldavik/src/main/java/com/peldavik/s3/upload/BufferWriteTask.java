/*
 * Wraps one buffer with its consumer as a Runnable; running it passes the buffer to the consumer's
 * accumulator update.
 */
package com.peldavik.s3.upload;

import com.peldavik.foundation.buffer.ReusableBuffer;

class BufferWriteTask implements Runnable {

   final ReusableBuffer buffer;
   final BufferConsumer  consumer;

   BufferWriteTask(BufferConsumer consumer, ReusableBuffer buffer) {
      this.consumer = consumer;
      this.buffer = buffer;
   }

   @Override
   public void run() {
      consumer.accumulator.update(buffer);
   }

}
