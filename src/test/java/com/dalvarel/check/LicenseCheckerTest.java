/*
 * Tests the licensing client on its own: how ResponseCallback maps each service code to the app
 * callback, and that a check the service accepts but never answers times out after two seconds and
 * releases the binding.
 */
package com.dalvarel.check;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
  // records each call as "a 100", "b 231", "c 3"
  private final List<String> calls = new ArrayList<String>();
  private final l recorder = new l() {
    @Override
    public void a(int reason) {
      // Hex shows 0x100 as "100"; error codes are printed in hex too, so 258 reads "102".
      calls.add("a " + Integer.toHexString(reason));
    }
    @Override
    public void b(int reason) {
      calls.add("b " + Integer.toHexString(reason));
    }
    @Override
    public void c(int errorCode) {
      calls.add("c " + Integer.toHexString(errorCode));
    }
  };

  @Test
  public void responseCodesMapToTheCallback() {
    ResponseCallback callback = new ResponseCallback(this.recorder);
    // Nonce 42 and field 1 "42" agree, so code 0 and code 2 both call a.
    callback.processResponse(42, 0, "0|42|com.gmail.mjm4456.vpncilla|1|0|0", "");
    callback.processResponse(42, 2, "2|42|com.gmail.mjm4456.vpncilla|1|0|0", "");
    // Field 1 "41" misses the nonce, and null data has no fields; both are refused with b 231.
    callback.processResponse(42, 0, "0|41|com.gmail.mjm4456.vpncilla|1|0|0", "");
    callback.processResponse(42, 0, null, null);
    callback.processResponse(42, 1, "1|42|com.gmail.mjm4456.vpncilla|1|0|0", "");
    // 4, 5 and 257 ask for a retry, b 123; 3, 258 and 259 go to c unchanged.
    for (int code : new int[] {4, 5, 257, 3, 258, 259}) {
      callback.processResponse(42, code, null, null);
    }
    assertEquals(Arrays.asList("a 100", "a 100", "b 231", "b 231", "b 231",
        "b 123", "b 123", "b 123", "c 3", "c 102", "c 103"), this.calls);
  }

  @Test
  public void aServiceThatNeverAnswersTimesOutAfterTwoSeconds() {
    Intent intent = new Intent("com.android.vending.licensing.ILicensingService")
        .setPackage("com.android.vending");
    // Robolectric binds the licensing intent to a binder that returns true, so sendQueuedChecks
    // sees the check as delivered and only the timeout can answer.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName("com.android.vending", "Silent"), new Binder() {
          @Override
          protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            return true; // takes the check, never answers
          }
        });
    LicenseChecker checker = new LicenseChecker(RuntimeEnvironment.getApplication());
    checker.checkAccess(this.recorder);
    // At 1.9 s nothing has fired; by 2.1 s the timeout has answered with a retry.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertTrue(this.calls.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(Arrays.asList("b 123"), this.calls);
    // The timeout finished the callback, which was the last pending one, so the checker unbound
    // exactly once.
    assertTrue(checker.pendingCallbacks.isEmpty());
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }
}
