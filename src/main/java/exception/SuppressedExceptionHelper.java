package exception;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import app.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class SuppressedExceptionHelper {

  /**
   * Looks up the suppressed-exception methods of {@link Throwable} by reflection.
   */
  private static final class SuppressMethods {
    public static final SuppressMethods INSTANCE = new SuppressMethods();
    /**
     * Returns {@code Throwable.addSuppressed} if available on this JVM, else null.
     */
    public static final Method addSuppressedMethod;
    /**
     * Returns {@code Throwable.getSuppressed} if available on this JVM, else null.
     */
    public static final Method getSuppressedMethod;

    static {
      Method addSuppressed;
      Method getSuppressed;
      // getMethods returns only public methods, including inherited ones.
      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

      Method it = null;
      int length = throwableMethods.length;
      int i = 0;

      // The loop stops at the first addSuppressed whose parameter types, passed through singleOrNull,
      // equal Throwable.class. If none matches, the method stays null. The outer loop always ends
      // at the final break after one scan.
      while(true) {
        if(i < length) {
          it = throwableMethods[i];
          boolean matches = false;
          if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
            Class[] parameterTypes = it.getParameterTypes();
            Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
            if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
              matches = true;
            }
          }

          if(!matches) {
            ++i;
            continue;
          }
        } else {
          it = null;
        }

        addSuppressed = it;

        it = null;

        // getSuppressed is matched by name only, taking the first hit.
        for (Method element : throwableMethods) {
          if (Intrinsics.areEqual(element.getName(), "getSuppressed")) {
            it = element;
            break;
          }
        }

        getSuppressed = it;
        addSuppressedMethod = addSuppressed;
        getSuppressedMethod = getSuppressed;
        break;
      }
    }
  }

  /**
   * Adds an exception to the suppressed exceptions of another when the method is available.
   */
  public void addSuppressed(Throwable cause, Throwable exception) {
    try {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method method = SuppressMethods.addSuppressedMethod;
      // Where the method is missing, adding is silently skipped.
      if (method != null) {
        method.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // Anything thrown by the checks or by invoke propagates as is, neither wrapped nor declared.
      throw sneakyThrow(thrown);
    }
  }


  public Random createRandom() {
    return new FallbackThreadLocalRandom();
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased, so the cast never fails. The RuntimeException return type is never produced,
    // but it lets callers write "throw".
    throw (T) thrown;
  }
}
