/*
 * Main screen: a ViewPager (tabContent) whose three pages are the decor views of child activities
 * started through one LocalActivityManager. Tab clicks and swipes both end in setTabSelected,
 * which styles the tabs and clears the new-survey badge when the survey page is shown. The static
 * instance and tabContent are shared: MainActivity's receiver reaches the badge through instance,
 * and the recommend page uses tabContent. The activity's lifecycle events are passed on to the
 * manager so the child pages are resumed, paused, stopped and destroyed with it.
 */
package com.lordanix.xqw;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordanix.xqw.controll.sys.CheckVersionAction;
import com.lordanix.xqw.view.CommonViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：标题栏（我的、更多），三个标签（推荐、调研、投票），标签下的 CommonViewPager 承载三个页面，
 * 页面是由 LocalActivityManager 启动的 Activity。第 0 页是推荐页，它的广告轮播设置 tabContent 的盲区
 */
public class NewMainActivity extends BaseActivity {

	/**
	 * Set in onCreate; MainActivity's receiver uses it to show the badge or to finish this screen.
	 */
	public static NewMainActivity instance = null;

	/**
	 * Static so the child recommend page can reach the pager; it must be assigned before that page
	 * is started.
	 */
	public static CommonViewPager tabContent;

	private LocalActivityManager manager;

	private List<View> pages = new ArrayList<View>();

	/**
	 * Indexed by page position: 0 recommend, 1 survey, 2 vote, which matches the order of pages
	 * and the TabClickListener indexes.
	 */
	private TextView[] tabNames = new TextView[3];
	private ImageView[] tabLines = new ImageView[3];
	private View surveyNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmain);
		instance = this;

		// false lets the manager hold several child activities at once, one per page;
		// dispatchCreate passes the saved state to them.
		manager = new LocalActivityManager(this, false);
		manager.dispatchCreate(savedInstanceState);

		tabNames[0] = (TextView) findViewById(R.id.tab_recommand_name);
		tabNames[1] = (TextView) findViewById(R.id.tab_survey_name);
		tabNames[2] = (TextView) findViewById(R.id.tab_vote_name);
		tabLines[0] = (ImageView) findViewById(R.id.tab_recommand_line);
		tabLines[1] = (ImageView) findViewById(R.id.tab_survey_line);
		tabLines[2] = (ImageView) findViewById(R.id.tab_vote_line);
		surveyNew = findViewById(R.id.tab_survey_new);
		// Picks up a new survey flagged before this screen existed; later ones arrive through
		// MainActivity's receiver.
		if (MainActivity.NEW_SURVEY_FLAG) {
			surveyNew.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.tab_recommand).setOnClickListener(new TabClickListener(0));
		findViewById(R.id.tab_survey).setOnClickListener(new TabClickListener(1));
		findViewById(R.id.tab_vote).setOnClickListener(new TabClickListener(2));

		// 推荐页的广告轮播要用 tabContent，先取到它再启动页面
		tabContent = (CommonViewPager) findViewById(R.id.tab_content);
		pages.add(getPage("recommand", RecommandActivity.class));
		pages.add(getPage("survey", InvestigationActivity.class));
		pages.add(getPage("vote", VoteListActivity.class));
		// The limit equals the page count, so every child page stays attached and
		// instantiateItem/destroyItem rarely run.
		tabContent.setOffscreenPageLimit(pages.size());
		tabContent.setAdapter(new PageAdapter());
		tabContent.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTabSelected(position);
			}
		});

		// A launch intent with to=home selects the recommend page; later intents go through
		// onNewIntent.
		selectHome(getIntent());
		// 启动时的版本检查：升级提示显示在主界面上（强制升级时确定关闭启动页和主界面）
		new CheckVersionAction(this, null, true).checkVersion();
	}

	private View getPage(String id, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		// The child activity is created inside manager.startActivity; only its window's decor view
		// is put into the pager.
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * 带 to=home 时回到推荐页（登录页返回时）
	 */
	private void selectHome(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null && "home".equals(bundle.getString("to"))) {
			tabContent.setCurrentItem(0);
		}
	}

	private void setTabSelected(int index) {
		for (int i = 0; i < tabNames.length; i++) {
			if (i == index) {
				tabNames[i].setTextColor(Color.parseColor("#1B6AB0"));
				tabLines[i].setVisibility(View.VISIBLE);
			} else {
				tabNames[i].setTextColor(Color.parseColor("#4D4C4C"));
				tabLines[i].setVisibility(View.GONE);
			}
		}
		// 打开调研页后去掉“新”角标
		if (index == 1) {
			// Cleared at the same time the badge is hidden, so the flag and the badge stay in
			// step.
			MainActivity.NEW_SURVEY_FLAG = false;
			surveyNew.setVisibility(View.GONE);
		}
	}

	private class TabClickListener implements View.OnClickListener {
		private int index;

		public TabClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			tabContent.setCurrentItem(index);
		}
	}

	private class PageAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public void onPersonClicked(View v) {
		goActivity(null, this, PersonalCenterActivity.class);
	}

	public void onMoreClicked(View v) {
		goActivity(null, this, MoreActivity.class);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent no longer returns the launch intent, then applies
		// to=home to it.
		setIntent(intent);
		selectHome(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The child pages receive the lifecycle calls only after this activity's own, and pausing
		// passes on whether the whole screen is closing.
		manager.dispatchResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.dispatchPause(isFinishing());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		manager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.dispatchDestroy(isFinishing());
	}
}
