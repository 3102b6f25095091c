package com.dalvarel.check;

/**
 * Callback of a licence check. The reasons are the policy's values: 0x100 licensed, 0x231 not
 * licensed, 0x123 retry.
 */
public interface l {

  /**
   * The app may be used.
   */
  void a(int reason);

  /**
   * The app may not be used.
   */
  void b(int reason);

  /**
   * The check could not be made because of an application error.
   */
  void c(int errorCode);
}
