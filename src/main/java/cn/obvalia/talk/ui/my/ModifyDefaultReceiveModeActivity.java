/*
 * Lets a user choose whether incoming calls are answered by video or by audio by default. launch
 * passes the current choice as the boolean extra "open". initData reads it, defaulting to false,
 * and initViews marks the matching option as selected. A tap posts the new choice to the server.
 * Only on success is the choice stored in the servicer profile and the screen closed; on failure
 * the screen stays open and the selection is unchanged.
 */
package cn.obvalia.talk.ui.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyDefaultReceiveModeActivity extends BaseActivity
    implements View.OnClickListener {

  private TextView videoView;
  private TextView audioView;
  private boolean openVideo;
  private ServicerProfile receiveModeStore;

  /**
   * The extra key "open" must match the key read in initData.
   */
  public static void launch(Context context, boolean openVideo) {
    Intent intent = new Intent(context, ModifyDefaultReceiveModeActivity.class);
    intent.putExtra("open", openVideo);
    context.startActivity(intent);
  }

  /**
   * Sends a body of the form {"setinfo":{"openvideo":open}}. A JSONException is only printed, and
   * the request is still posted. When the task succeeds, the local profile is updated and the
   * screen finishes; otherwise nothing changes.
   */
  private void saveReceiveMode(final boolean open) {
    JSONObject request = new JSONObject();
    JSONObject setinfo = new JSONObject();
    try {
      setinfo.put("openvideo", open);
      request.put("setinfo", setinfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiClient.postSecure("/appconfig/set_user_config", request,
        new HttpTask.HttpTaskCallback() {
          @Override
          public void onTaskFinish(HttpTask httpTask) {
            if (httpTask.result.success) {
              receiveModeStore.setOpenVideo(open);
              finish();
            }
          }
        });
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_modify_receive_mode;
  }

  @Override
  protected void getViews() {
    videoView = findViewById(R.id.tvVideo);
    audioView = findViewById(R.id.tvAudio);
  }

  @Override
  protected boolean initData() {
    openVideo = getIntent().getBooleanExtra("open", false);
    receiveModeStore = ServiceLocator.getServicerAccount();

    return true;
  }

  /**
   * Exactly one of the two options is selected, matching the value passed to launch.
   */
  @Override
  protected void initViews() {
    if (openVideo) {
      videoView.setSelected(true);
      audioView.setSelected(false);
    } else {
      audioView.setSelected(true);
      videoView.setSelected(false);
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();

    // Tapping the option that is already selected still sends a request and closes the screen on
    // success.
    if (R.id.tvAudio == id) {
      EventReporter.reportEvent(this, "call_type", "选择语音接听");
      saveReceiveMode(false);
    } else if (R.id.tvVideo == id) {
      EventReporter.reportEvent(this, "call_type", "选择视频接听");
      saveReceiveMode(true);
    }
  }

  @Override
  protected void registerListeners() {
    audioView.setOnClickListener(this);
    videoView.setOnClickListener(this);
  }
}
