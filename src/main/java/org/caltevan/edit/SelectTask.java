package org.caltevan.edit;

/**
 * Selects start..end in the editor when run; posted so that the selection follows the key that
 * asked for it.
 */
class SelectTask implements Runnable {

   private final FreeView view;
   private final int start, end;

   SelectTask(FreeView view, int start, int end) {
      this.view = view;
      this.start = start;
      this.end = end;
   }

   @Override
   public void run() {
      view.selectRange(start, end - start);
   }
}
