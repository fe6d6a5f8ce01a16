/*
 * Packages one of three tasks as a Runnable for a thread or executor, where the kind fixed at
 * construction picks which static method receives the target.
 */
package com.velrevan.client;

public final class DispatchRunnable implements Runnable {
   public final int kind;
   public final Object target;

   public DispatchRunnable(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   // kind selects the task: 0 and 1 run on a VoiceChatBridge, anything else on a MuRestartActivity
   @Override
   public final void run() {
      // Each cast is unchecked, so a target whose type doesn't match its kind throws
      // ClassCastException only when run.
      switch(this.kind) {
         case 0:
            VoiceChatBridge.runReceiveLoop((VoiceChatBridge)this.target);
            break;
         case 1:
            VoiceChatBridge.runRecordLoop((VoiceChatBridge)this.target);
            break;
         default:
            MuRestartActivity.relaunch((MuRestartActivity)this.target);
      }
   }
}
