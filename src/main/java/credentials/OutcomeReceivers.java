/*
 * Casts any object to a raw OutcomeReceiver; a non-receiver throws ClassCastException.
 */
package credentials;

import android.os.OutcomeReceiver;

public abstract class OutcomeReceivers {
  public static OutcomeReceiver asOutcomeReceiver(final Object value) {
    return (OutcomeReceiver) value;
  }
}
