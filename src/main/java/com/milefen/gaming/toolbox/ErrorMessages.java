/*
 * Maps numeric error codes to user-facing message text through a lazily created singleton. The
 * first getInstance call runs the private constructor, which fills the shared static map.
 * getMessage then looks codes up and falls back to the unknown-error text.
 */
package com.milefen.gaming.toolbox;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {

  /**
   * Codes run consecutively from 40_000 to 40_011, and each needs an entry added in the
   * constructor, or getMessage reports it as unknown.
   */
  public static final Integer UNKNOWN_ERROR = 40_000;
  public static final Integer NOT_LOGGED_IN = 40_001;
  public static final Integer RED_ENVELOPE_DISABLED = 40_002;
  public static final Integer JUMP_WECHAT_FAILED = 40_003;
  public static final Integer WECHAT_NOT_INSTALLED = 40_004;
  public static final Integer WECHAT_LOGIN_FAILED = 40_005;
  public static final Integer SHARE_FAILED = 40_006;
  public static final Integer NO_MULTIPLE_PENDING = 40_007;
  public static final Integer NO_DOUBLE_ENVELOPE = 40_008;
  public static final Integer RECEIVE_REWARD_FAILED = 40_009;
  public static final Integer INVALID_TASK_KEY = 40_010;
  public static final Integer NO_MISSED_ORDER = 40_011;

  private static ErrorMessages instance;
  /**
   * Static, but filled only by the constructor, so it stays empty until getInstance has been
   * called once.
   */
  private static Map<Integer, String> messages = new HashMap<>();

  private ErrorMessages() {
    messages.put(UNKNOWN_ERROR, "Unknown error");
    messages.put(NOT_LOGGED_IN, "Please login sample sdk first");
    messages.put(RED_ENVELOPE_DISABLED, "Red envelope is disenabled");
    messages.put(JUMP_WECHAT_FAILED, "跳转微信失败");
    messages.put(WECHAT_NOT_INSTALLED, "未检测到微信，请先安装微信");
    messages.put(WECHAT_LOGIN_FAILED, "微信登录失败");
    messages.put(SHARE_FAILED, "分享失败");
    messages.put(NO_MULTIPLE_PENDING, "Can not multiple, you must complete a multipliable method first");
    messages.put(NO_DOUBLE_ENVELOPE, "No doubling red envelopes found");
    messages.put(RECEIVE_REWARD_FAILED, "Receive reward failed");
    messages.put(INVALID_TASK_KEY, "Please use correct taskKey");
    messages.put(NO_MISSED_ORDER, "No missed order");
  }

  /**
   * Synchronized so that concurrent first calls cannot both run the constructor.
   */
  public static synchronized ErrorMessages getInstance() {
    if (instance == null) {
      instance = new ErrorMessages();
    }
    return instance;
  }

  /**
   * Null or unmapped codes fall back to UNKNOWN_ERROR: getMessage(40_011) gives "No missed order",
   * while getMessage(7) gives "Unknown error".
   */
  public String getMessage(Integer errorCode) {
    if (errorCode == null || !messages.containsKey(errorCode)) {
      errorCode = UNKNOWN_ERROR;
    }
    return messages.get(errorCode);
  }
}
