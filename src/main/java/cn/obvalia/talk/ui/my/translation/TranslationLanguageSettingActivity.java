/*
 * Lets the user pick the target language for translation and, when opened for a chat message,
 * translates that message right away. start stores the message in a static field and launches the
 * screen. onCreate fetches the language list from the server, and the callback marks the saved
 * language before handing the list to LanguageAdapter. The right navigation button saves the
 * adapter's selection through ServiceLocator and, if a message is pending, sends it for
 * translation and posts a kMessageTranslation event on success before closing.
 */
package cn.obvalia.talk.ui.my.translation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.MessageEvent;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

import org.json.JSONArray;

public class TranslationLanguageSettingActivity extends BaseActivity {
    private ListView listView;
    private LanguageAdapter adapter;
    // Message to translate once a language is chosen; null when no message is pending
    private static ChatMessage pendingMessage;

    /**
     * pendingMessage is static, so every instance shares it and it keeps msg until start is called
     * again; passing null opens the screen as a plain setting.
     */
    public static void start(Activity context, ChatMessage msg) {
        pendingMessage = msg;
        EventReporter.reportEvent(BaseApplication.getInstance(), "setting", "点击\"翻译的目标语言\"");
        Intent intent = new Intent(context, TranslationLanguageSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.lvLanguages);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_translation_language;
    }

    private TextView createHeaderView() {
        TextView headerView = new TextView(this);
        headerView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                android.widget.AbsListView.LayoutParams.MATCH_PARENT,
                android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
        headerView.setPadding(0, DisplayUtils.dpToPx(30.0f, this), 0, DisplayUtils.dpToPx(15.0f, this));
        headerView.setTextColor(getResources().getColor(R.color.text_color_92));
        headerView.setBackgroundColor(getResources().getColor(R.color.white));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        headerView.setGravity(Gravity.CENTER_HORIZONTAL);
        headerView.setText(getString(R.string.setting_activity_translation_language_prompt));
        return headerView;
    }

    @Override
    protected void initViews() {
        // The prompt header appears only when the screen was opened for a message.
        if (pendingMessage != null) {
            listView.addHeaderView(createHeaderView());
        }
        // languages may still be null here; the adapter counts that as empty, and loadLanguages
        // later supplies the list through setItems.
        adapter = new LanguageAdapter(this, languages);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(BaseApplication.getInstance(), "setting", "设置\"翻译的目标语言\"");
        // getSelected returns null when no row is checked, and that null is what gets saved.
        ServiceLocator.saveTranslationLanguage(adapter.getSelected());
        if (pendingMessage != null) {
            // Reads the saved language back from ServiceLocator instead of passing the adapter's
            // choice directly.
            TranslationApi.translate(this,
                    ServiceLocator.getTranslationLanguage(),
                    pendingMessage.getContent(),
                    new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.result.success) {
                                // On success the message content is replaced by the response's
                                // "rs" field. On failure the message is left as it was, and the
                                // screen still closes.
                                pendingMessage.updateContent(task.result.data.optString("rs"));
                                de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(MessageEvent.kMessageTranslation));
                            }

                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    protected void registerListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLanguages();
    }

    private ArrayList<TranslationLanguage> languages;

    private void loadLanguages() {
        TranslationApi.fetchLanguages(this, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONArray lans = task.result.data.optJSONArray("lans");
                    // An absent or empty "lans" array leaves the list unchanged and shows no
                    // message.
                    if (lans != null && lans.length() > 0) {
                        languages = new ArrayList<>();
                        // The saved language is matched by code, e.g. a saved code "en" against a
                        // list ["zh", "en"] checks the second row and clears the first.
                        TranslationLanguage selected = ServiceLocator.getTranslationLanguage();
                        for (int i = 0; i < lans.length(); ++i) {
                            TranslationLanguage lan = new TranslationLanguage().fromJson(lans.optJSONObject(i));
                            if (selected != null && selected.getCode().equals(lan.getCode())) {
                                lan.setSelected(true);
                            } else {
                                lan.setSelected(false);
                            }

                            languages.add(lan);
                        }

                        // With no saved language the first row is checked by default, so
                        // getSelected has a row to return.
                        if (selected == null && languages.size() > 0) {
                            languages.get(0).setSelected(true);
                        } else if (selected != null) {
                            Logger.info(selected.toString());
                        }
                        adapter.setItems(languages);
                    }
                } else {
                    // A failed request shows the server's error message as a toast.
                    ToastUtil.showToast(task.result.getErrorMsg());
                }
            }
        });
    }
}
