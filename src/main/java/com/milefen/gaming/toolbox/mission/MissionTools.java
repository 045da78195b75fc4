/*
 * Runs the app's mission actions: completing a configured mission, fetching completed missions and
 * claiming a multiplied reward. completeMission and getCompletedMissions queue work on a
 * single-thread executor that calls MissionClient, and the work posts its results to listeners on
 * the main thread through mainHandler. A successful report stores the reward's red envelope id in
 * multipleId. multiple later passes that id to RedEnvelopeTools, and until then it fails with
 * NO_MULTIPLE_PENDING. Account balance and per-mission counts are kept in LocalConfigManager.
 */
package com.milefen.gaming.toolbox.mission;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.Toolbox;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.CodeUtils;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MissionTools {

	private final static Logger logger = new Logger(MissionTools.class.getSimpleName());

	private static MissionTools instance;
	private final Context context;
	private final Handler mainHandler;
	private final MissionClient client;

	private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
	/**
	 * One core thread, one maximum thread and an unbounded queue, so tasks run one at a time in
	 * submission order; the 1-second keep-alive does not apply to the core thread unless core
	 * timeout is enabled.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);
	/**
	 * Written on the worker thread by DailyTask.run and read by multiple on the caller's thread.
	 */
	private int multipleId=-1;//默认从未上报任务的情况

	public interface DailyListener {
		void onDailySuccess(int nextCnt, int remainCnt);
		void onFailure(GalnovioException error);
	}

	public interface MissionMultipleListener{
		void onMultipleSuccess(int multiple, int curProcess);
		void onFailure(GalnovioException error);
	}

	private MissionTools(Context context) {
		this.context = context;
		this.client = new MissionClient(context);
		this.mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Lazily creates the single instance; once it exists, the context passed to later calls is
	 * ignored.
	 */
	public static synchronized MissionTools getInstance(Context context) {
		if(instance == null) {
			instance = new MissionTools(context);
		}
		return instance;
	}
	private static void notifyFailure(DailyListener listener) {
		listener.onFailure(new GalnovioException(ErrorMessages.INVALID_TASK_KEY));
	}
    /**
     * Looks up key in the locally stored mission map, converts the stored value to a MissionStage
     * by a Gson round trip and queues a DailyTask; an unknown key posts INVALID_TASK_KEY to the
     * listener, or does nothing when the listener is null.
     */
    public void completeMission(String key, final DailyListener listener) {
        Map<String, Object> map = LocalConfigManager.getInstance().getMissionTask().getMissionMap();

        if (map.containsKey(key)) {
            String stageJson = new Gson().toJson(map.get(key));
            MissionStage missionStage = new Gson().fromJson(stageJson, MissionStage.class);
            executor.execute(new DailyTask(key, missionStage.getStage(), missionStage.getTimeIndex(), listener));
        } else if (listener != null) {
            mainHandler.post(() -> notifyFailure(listener));
        }

	}

    public void getCompletedMissions(final GetCompletedMissionsListener listener) {
		executor.execute(new CompletedMissions(listener));
	}
	/**
	 *
	 * @return MissionConfig列表
	 */
	public List<MissionConfig> getMissionList() {
		return LocalConfigManager.getInstance().getMissionTask().getMissions();
    }

	/**
	 * 倍数领取点击事件
	 */
	public void multiple(MissionMultipleListener listener){
		// When nothing is pending, the listener is called directly on the caller's thread;
		// otherwise the outcome arrives through RedEnvelopeTools' callbacks.
		if (multipleId==-1){
			listener.onFailure(new GalnovioException(ErrorMessages.NO_MULTIPLE_PENDING));
		} else {
			long redEnvelopeId = multipleId;
			RedEnvelopeTools.create(context,"inner_use").multipleRedEnvelope(redEnvelopeId, new RedEnvelopeTools.MultipleRedEnvelopeListener() {
				@Override
				public void onFailure(GalnovioException error) {
					listener.onFailure(new GalnovioException(error));
				}

				@Override
				public void onSuccess(Integer amount, Integer balance,Map<String, Integer> buff) {
					// The new balance is stored before the listener runs and is passed on as its
					// curProcess argument.
					LocalConfigManager.getInstance().setAccountBalance(balance);
					listener.onMultipleSuccess(amount,balance);
				}
			} );
		}
	}

	public interface GetCompletedMissionsListener {
		void onSuccess(List<MissionCompletedModel> completedMissions);
		void onFailure(GalnovioException error);
	}

	/**
	 * Reports one mission completion on the executor thread and turns the response into a
	 * DailyListener call on the main thread.
	 */
	private class DailyTask implements Runnable {

		private final DailyListener listener;
		private final int stage;
		private final int timeIndex;
		private final String key;

		DailyTask(String key, int stage, int timeIndex, DailyListener listener) {
			this.listener = listener;
			this.stage = stage;
			this.timeIndex = timeIndex;
			this.key = key;
		}

		private void notifySuccess(int nextCnt, int remainCnt) {
			if (listener != null) {
				listener.onDailySuccess(nextCnt, remainCnt);
			}
		}

		private void failWithResponse(MissionResponse res) {
			if (listener != null) {
				listener.onFailure(new GalnovioException(res.getData().getCause()));
			}
		}

		/**
		 * Has no null check of its own, because run posts it only when the listener is non-null.
		 */
		private void failWithException(Exception exception) {
			listener.onFailure(new GalnovioException(exception));
		}

		private void failWithServerResponse(MissionResponse response) {
			if (listener != null) {
				listener.onFailure(new GalnovioException(response));
			}
		}

		public void run() {
			try {

				// Read before the report so that a balance of 0 beforehand marks this as the first
				// bonus and fires onFirstBonusOpen.
				int accountBalance = LocalConfigManager.getInstance().getAccountBalance();
				MissionResponse response = client.requestReport(stage, timeIndex);

				final int nextCnt;
				final int remainCnt;
				// There are two failure levels: a non-zero code goes to failWithServerResponse,
				// while code 0 with a non-empty cause goes to failWithResponse, which carries that
				// cause.
				if (response.getCode() == 0) {
					if (CodeUtils.isEmpty(response.getData().getCause())) {
						nextCnt = response.getData().getAmount();
						remainCnt = response.getData().getBalance();
						multipleId = response.getData().getRedEnvelopeId().intValue();
						//保存当前信息
						LocalConfigManager.getInstance().setAccountBalance(remainCnt);
						if (accountBalance == 0) {
							GalnovioEvents.onFirstBonusOpen();
						}

						Map<String, Object> params = new HashMap<>();
						if (key != null) {
							params.put("key", key);
						}
						GalnovioEvents.sendInnerEvent(PlacementEventReport.PlacementEvent.MissionComplete, params);
						// When today's date differs from the stored login date, the user is logged
						// in again before success is reported. If relogin fails, the report's
						// balance is still delivered; if it succeeds, the balance returned by
						// login replaces it.
						if (!LocalConfigManager.getInstance().getTodayDate().equals(LocalConfigManager.getInstance().getUserLoginDate())) {
							Toolbox.getInstance(context).login(LocalConfigManager.getInstance().getUserName(), new Toolbox.LoginListener() {

								@Override
								public void onFailure(GalnovioException error) {
									Log.e("GalnovioSDK", "onFailure: relogin " + error);
									// The mission count is reduced on every success path, whether
									// relogin fails, succeeds or is skipped.
									LocalConfigManager.getInstance().reduceMissionCount(key);
									mainHandler.post(() -> notifySuccess(nextCnt,remainCnt));
								}

								@Override
								public void onSuccess(boolean limited, int balance, RedEnvelopeConfig config) {
									LocalConfigManager.getInstance().reduceMissionCount(key);
									mainHandler.post(() -> notifySuccess(nextCnt,balance));
								}
							});
						} else {
							LocalConfigManager.getInstance().reduceMissionCount(key);
							mainHandler.post(() -> notifySuccess(nextCnt,remainCnt));
						}
					} else {
						mainHandler.post(() -> failWithResponse(response));
					}
				} else {
					mainHandler.post(() -> failWithServerResponse(response));
				}
			} catch (Exception e) {
				if (listener != null) {
					mainHandler.post(() -> failWithException(e));
				}
				e.printStackTrace();
			}
		}

    }

	/**
	 * Fetches completed missions and converts each raw map in dataList to a MissionCompletedModel
	 * by a Gson round trip.
	 */
	private class CompletedMissions implements Runnable{

		private final GetCompletedMissionsListener listener;

		CompletedMissions(GetCompletedMissionsListener listener) {
			this.listener = listener;
		}

		private void failWithResponse(MissionResponse res) {
			listener.onFailure(new GalnovioException(res));
		}

		private void failWithException(Exception exception) {
			listener.onFailure(new GalnovioException(exception));
		}

		private void succeed(List<MissionCompletedModel> completedMissions) {
			listener.onSuccess(completedMissions);
		}

		public void run() {
			try {

				MissionResponse response = client.requestCompleted();

				if (response.getCode() == 0) {

					List<Map<String, Object>> dataList = response.getDataList();
					List<MissionCompletedModel> result = new ArrayList<>();
					Gson gson = new Gson();
					for(Map<String, Object> rawMission : dataList) {
						String json = gson.toJson(rawMission);
						result.add(gson.fromJson(json, MissionCompletedModel.class));
					}
					mainHandler.post(() -> succeed(result));
				} else {
					mainHandler.post(() -> failWithResponse(response));
				}
			} catch (Exception e) {
				// Any exception, including NOT_LOGGED_IN from the client, reaches the listener on
				// the main thread; unlike DailyTask, the listener is called here without a null
				// check.
				mainHandler.post(() -> failWithException(e));
			}
		}
	}
}
