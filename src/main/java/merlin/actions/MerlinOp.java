package merlin.actions;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;

public interface MerlinOp {
      String ENABLED_CHANGED = "ENABLED_CHANGED";

   void run(MerlinApp app, MerlinData data);

   boolean isEnabled();

   void setEnabled(boolean enabled);

   void addPropertyChangeListener(PropertyChangeListener list);

   void removePropertyChangeListener(PropertyChangeListener list);

   /** Runs the given read task. Returns an empty optional if the operation is cancelled; an
    * exception thrown by the task is rethrown unchecked.
    * @return wrapped result value
    */
   default <T> Optional<Nullable<T>> execLongReadTaskNoThrowOpt
   (final Window pa, final MerlinData md, final String title, final TaskProgress prog,
         final Callable<T> task) {
      // Cancellation, whether thrown by the task or found by the progress check after it ends,
      // gives an empty result. An empty Optional means cancelled; a present Nullable may still
      // hold null.
      try {
         Nullable<T> ret = Nullable.of(execLongReadTask(pa, md, title, prog, task));
         prog.check();
         return Optional.of(ret);
      } catch (CancellationException e) {
         return Optional.empty();
      } catch (ExecutionException e) {
         // Runtime causes are rethrown unwrapped so the caller sees the original exception type.
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException)e.getCause();
         }
         throw new RuntimeException(e.getCause());
      }
   }

   /** Runs the given read task through {@link MerlinUtil#execLongReadTaskNoThrow}. */
   default <T> T execLongReadTaskNoThrow
   (final Window pa, final MerlinData md, final String title, final TaskProgress prog,
         final Callable<T> task) {
      return MerlinUtil.execLongReadTaskNoThrow(pa, md, title, prog, task);
   }

   /**
    * Runs the given read task through {@link MerlinUtil#execLongReadTask}.
    * @throws ExecutionException
    */
   default <T> T execLongReadTask
   (final Window pa, final MerlinData md, final String title, final TaskProgress prog,
         final Callable<T> task)
      throws ExecutionException {
      return MerlinUtil.execLongReadTask(pa, md, title, prog, task);
   }
}
