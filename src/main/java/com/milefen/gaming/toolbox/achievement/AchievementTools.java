/*
 * Accepts achievements listed in local config and multiplies the last reward. achievementAccept
 * turns a key into an id and queues an AchievementTask on a single worker thread. The task calls
 * AchievementClient, updates the stored balance and posts the outcome to the main thread. The red
 * envelope id from a successful accept is kept in multipleId, which multiple later hands to
 * RedEnvelopeTools.
 */
package com.milefen.gaming.toolbox.achievement;

import android.content.Context;
import android.os.Handler;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AchievementTools {

  private static AchievementTools instance;
  private final AchievementClient client;
  private final Context context;
  private final Handler handler;
  private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
  /**
   * One core thread and one maximum thread over an unbounded queue, so accept requests run one at
   * a time in the order they were submitted.
   */
  private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);
  private static Logger logger = new Logger(AchievementTools.class.getSimpleName());
  /**
   * -1 means there is nothing to multiply. It is written on the worker thread and read by multiple
   * on the caller's thread. multiple does not clear it, so it holds the last id received.
   */
  private int multipleId = -1;

  private AchievementTools(Context context) {
    this.context = context;
    client = new AchievementClient(context);
    handler = new Handler(context.getMainLooper());
  }

  /**
   * Only the first call's context is kept, and later contexts are ignored.
   */
  public static synchronized AchievementTools getInstance(Context context) {
    if (instance == null) {
      instance = new AchievementTools(context);
    }
    return instance;
  }

  public List<AchievementModel> getAchievementList() {
    LocalConfigManager configManager = LocalConfigManager.getInstance();
    return configManager.getAchievements();
  }

  private static void notifyFailure(AchievementListener listener) {
    listener.onAchievementFailure(new GalnovioException(ErrorMessages.INVALID_TASK_KEY));
  }

  private class AchievementTask implements Runnable {

    private final int achievementId;
    private final String achievementKey;
    private final AchievementListener listener;

    AchievementTask(String key, int id, AchievementListener listener) {
      this.achievementId = id;
      this.achievementKey = key;
      this.listener = listener;
    }

    private void notifyAccepted(int amount, int balance) {
      listener.onAcceptAchievement(amount, balance);
    }

    /**
     * Used when the server answers code 0 but reports a cause in data.
     */
    private void onAchievementError(AchievementResponse result) {
      listener.onAchievementFailure(new GalnovioException(result.getData().getCause()));
    }

    private void onResponseFailure(AchievementResponse result) {
      listener.onAchievementFailure(new GalnovioException(result));
    }

    private void onException(Exception ex) {
      listener.onAchievementFailure(new GalnovioException(ex));
    }

    @Override
    public void run() {
      try {
        // The balance is read before the request, so a previous balance of 0 marks this as the
        // first bonus once the request succeeds.
        int accountBalance = LocalConfigManager.getInstance().getAccountBalance();
        AchievementResponse result = client.acceptAchievement(achievementId);
        final Runnable runnable;
        // Success needs code 0 and no cause in data; code 0 with a cause, and any other code, each
        // take their own failure path.
        if (result.getCode() == 0) {
          if (result.getData().getCause() == null) {
            final int amount = result.getData().getAmount();
            final int balance = result.getData().getBalance();
            if (result.getData().getRedEnvelopeId() != null) {
              multipleId = result.getData().getRedEnvelopeId().intValue();
            }
            // The balance is stored before the listener is notified, even when no listener was
            // given.
            LocalConfigManager.getInstance().setAccountBalance(balance);
            if (accountBalance == 0) {
              GalnovioEvents.onFirstBonusOpen();
            }
            Map<String, Object> map = new HashMap<>();
            if (achievementKey != null) {
              map.put("key", achievementKey);
            }
            GalnovioEvents.sendInnerEvent(PlacementEventReport.PlacementEvent.AchievementAccept, map);
            runnable = () -> notifyAccepted(amount, balance);
          }
          else {
            runnable = () -> onAchievementError(result);
          }
        }
        else {
          runnable = () -> onResponseFailure(result);
        }
        // Callbacks go through the main-thread handler, and with a null listener the result is
        // dropped.
        if (listener != null) {
          handler.post(runnable);
        }
      }
      catch (Exception ex) {
        if (listener != null) {
          handler.post(() -> onException(ex));
        }
        ex.printStackTrace();
      }
    }
  }

  public void achievementAccept(String achievementKey, AchievementListener listener) {
    Integer achievementId = null;
    for (AchievementModel model : getAchievementList()) {
      // Takes the first model whose key equals the given one; a null key matches nothing and ends
      // in INVALID_TASK_KEY.
      if (model.getAchievementKey().equals(achievementKey)) {
        achievementId = model.getAchievementId();
        break;
      }
    }
    if (achievementId != null) {
      AchievementTask task = new AchievementTask(achievementKey, achievementId, listener);
      executor.execute(task);
    }
    else if (listener != null) {
      handler.post(() -> notifyFailure(listener));
    }
  }

  public void multiple(AchievementMultipleListener listener) {
    // With nothing pending, the failure is reported right away on the caller's thread, unlike
    // achievementAccept, which posts its failure.
    if (multipleId == -1) {
      listener.onFailure(new GalnovioException(ErrorMessages.NO_MULTIPLE_PENDING));
    }
    else {
      Long redEnvelopeId = (long) multipleId;
      RedEnvelopeTools.create(context, "inner").multipleRedEnvelope(redEnvelopeId, new RedEnvelopeTools.MultipleRedEnvelopeListener() {
        @Override
        public void onFailure(GalnovioException e) {
          listener.onFailure(new GalnovioException(e));
        }

        @Override
        public void onSuccess(Integer addend, Integer balance, Map data) {
          // The multiplied balance is saved locally before the listener is told.
          LocalConfigManager.getInstance().setAccountBalance(balance);
          listener.onMultipleSuccess(addend, balance);
        }
      });
    }
  }

  public interface AchievementMultipleListener {
    void onFailure(GalnovioException exception);
    void onMultipleSuccess(int amount, int balance);
  }

  public interface AchievementListener {

    void onAcceptAchievement(int amount, int balance);

    void onAchievementFailure(GalnovioException exception);

  }

}
