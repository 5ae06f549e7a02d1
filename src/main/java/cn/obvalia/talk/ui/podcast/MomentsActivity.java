/*
 * Shows a two-tab moments screen: index 0 is the recommended feed and index 1 the followed list,
 * with a title indicator kept in step with the pager. The activity listens for pushed messages
 * through the file store from initViews until onDestroy. A followed-podcast message either
 * refreshes tab 1 when it is showing or puts a red point on its title. A stored preference flag
 * keeps that red point across launches and is cleared when tab 1 is selected. The plus button
 * opens a create menu; a successful create switches to tab 1, and every result is forwarded to the
 * tab-1 fragment.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntity;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import java.util.ArrayList;

public class MomentsActivity extends BaseActivity implements ChatManager.MessageListener {

    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private SimpleViewPagerIndicator indicator;
    /**
     * Both arrays are indexed by tab: 0 is recommend and 1 is followed; getItem returns
     * fragments[position] directly.
     */
    private String[] titles = new String[2];
    private Fragment[] fragments = new Fragment[titles.length];
    /**
     * Chat entry from the launching intent; it may be null, in which case the back button is
     * hidden and nothing is marked read.
     */
    private ChatEntry chatInfo;

    /**
     * Refreshes the recommend tab only when this activity is on top; otherwise it does nothing.
     */
    public static void refreshIfVisible() {
        if (BaseActivity.Companion.getTopActivity() instanceof MomentsActivity) {
            ((MomentsActivity) BaseActivity.Companion.getTopActivity()).refreshRecommend();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_palfish_podcast;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.svpiTitle);
        // Fragments are created here and titles are set in initData; both must be filled before
        // initViews gives them to the indicator and the adapter.
        fragments[1] = MyPodcastListFragment.newInstance();
        fragments[0] = FriendCirclePodcastFragment.newInstance();
    }

    @Override
    protected boolean initData() {
        chatInfo = (ChatEntry) getIntent().getSerializableExtra("chat_info");
        titles[1] = getString(R.string.moment_followed);
        titles[0] = getString(R.string.moment_recommend);
        return true;
    }

    @Override
    protected void initViews() {
        // Registers for dependable push messages so onMessage is called; onDestroy removes the
        // same registration.
        ServiceLocator.getFileStore().addListener(ChatType.kDependablePushMessage, this);
        getMNavBar().setRightImageResource(R.mipmap.add_note);
        if (chatInfo == null) getMNavBar().setBackViewVisible(false);
        indicator.setTitles(titles);
        indicator.setIndicatorColor(getResources().getColor(R.color.main_yellow));
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            // fragment shown at the given position
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, true);

        // Restores the followed-tab red point from the saved flag, which is set outside this class
        // and cleared in onPageSelected.
        if (ServiceLocator.getPrefs().getBoolean("has_concerned_moments", false)) {
            indicator.setRedPointPosition(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServiceLocator.getFileStore().removeListener(ChatType.kDependablePushMessage, this);
    }

    @Override
    protected void onNavBarRightViewClick() {
        // The menu lists create first, then audio and video. Podcast edits use request code 1000
        // and moment creation uses 1001; onActivityResult checks for both.
        final MomentsActivity activity = this;
        final ArrayList<String> itemNames = new ArrayList<>();
        final String audioLabel = getString(R.string.create_audio_podcast);
        final String videoLabel = getString(R.string.create_video_podcast);
        final String createLabel = getString(R.string.moments_create_title);
        itemNames.add(createLabel);
        itemNames.add(audioLabel);
        itemNames.add(videoLabel);
        EventReporter.reportEvent(MomentsActivity.this, "FriendCircle", "点击加号");
        XCActionSheet.show(this, itemNames, new XCActionSheet.ItemListener() {

            @Override
            public void onItemSelected(String itemName) {
                if (itemName.equals(audioLabel)) {
                    EventReporter.reportEvent(MomentsActivity.this, "FriendCircle", "添加语音播客");
                    PodcastEditActivity.start(activity, Podcast.PodcastType.kAudio, 1000);
                } else if (itemName.equals(createLabel)) {
                    EventReporter.reportEvent(MomentsActivity.this, "FriendCircle", "添加图文");
                    MomentCreateActivity.start(activity, null, 1001);
                } else if (itemName.equals(videoLabel)) {
                    EventReporter.reportEvent(MomentsActivity.this, "FriendCircle", "添加视频播客");
                    PodcastEditActivity.start(activity, Podcast.PodcastType.kVideo, 1000);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch to the followed tab needs RESULT_OK, non-null data and one of the two create
        // request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1001 || requestCode == 1000) {
                viewPager.setCurrentItem(1, true);
            }
        }
        // Forwarded whatever the result or request code, so the followed fragment sees every
        // result, including cancels.
        if (fragments[1] != null) {
            // forwards the result to the followed fragment
            fragments[1].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Marks the chat read each time the window gains focus; the cast throws ClassCastException
        // if the entry is not a ChatEntity.
        if (hasFocus && chatInfo != null) {
            ServiceLocator.getFileStore().onChatRead((ChatEntity) chatInfo);
        }
    }

    @Override
    protected void registerListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // page scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.scroll(position, positionOffset);
            }

            // page selected
            @Override
            public void onPageSelected(int position) {
                // Selecting the followed tab reports an event and, when the saved flag is set,
                // clears it and the red point together.
                if (position == 1) {
                    EventReporter.reportEvent(MomentsActivity.this, "FriendCircle", "推荐TAB进入");
                    if (ServiceLocator.getPrefs().getBoolean("has_concerned_moments", false)) {
                        ServiceLocator.getPrefs().edit().putBoolean("has_concerned_moments", false).apply();
                        clearFollowedRedPoint();
                    }
                }
            }

            // scroll state changed
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores indicator clicks beyond the number of pages.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });
    }

    private void clearFollowedRedPoint() {
        // Sets the red point to -1, outside both tab indexes, then refreshes the followed list if
        // that slot holds a MyPodcastListFragment.
        indicator.setRedPointPosition(-1);
        if (fragments[1] != null && fragments[1] instanceof MyPodcastListFragment) {
            ((MyPodcastListFragment) fragments[1]).refresh();
        }
    }

    @Override
    public boolean onMessage(ChatMessage message) {
        // Returns true to consume only followed-podcast messages; all other types return false.
        if (message.getMessageType() == MessageType.kFollowedPodcastMessage) {
            if (viewPager.getCurrentItem() == 1) {
                clearFollowedRedPoint();
            } else {
                indicator.setRedPointPosition(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Passing null still starts the screen, but without a chat to mark read and without a back
     * button.
     */
    public static void start(Context context, ChatEntry chatEntry) {
        Intent intent = new Intent(context, MomentsActivity.class);
        intent.putExtra("chat_info", chatEntry);
        context.startActivity(intent);
        EventReporter.reportEvent(context, "FriendCircle", "页面进入");
    }

    private void refreshRecommend() {
        if (fragments[0] != null && fragments[0] instanceof FriendCirclePodcastFragment) {
            ((FriendCirclePodcastFragment) fragments[0]).refresh();
        }
    }
}
