/*
 * Manages a row of tabs inside a TabHost. Each tab is tagged with a path, a file: or content: URI,
 * or the placeholder "New", and a TextSwitcher shows the decoded title and also serves as every
 * tab's content. The tabSpecs list mirrors the host's tabs in the same order. TabHost can only
 * drop all tabs at once, so closing, renaming and pruning clear the host and re-add the kept specs
 * through addTabSpec. The open tags are stored in default preferences under "tabs" and in the
 * saved instance state, as the current tag followed by each tag, tab-separated, and are rebuilt
 * when the view is attached or restored. A click selects a tab or opens the menu, a long click
 * closes it, and each tab change scrolls the selected tab to the centre.
 */
package org.caltevan.cide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.c.ide.R;

public class Tabs extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, TabHost.OnTabChangeListener {
	/**
	 * Specs kept in the host's order, so index i here matches getChildTabViewAt(i); every method
	 * that clears the host rebuilds it from this list.
	 */
	private final ArrayList<TabHost.TabSpec> tabSpecs = new ArrayList<TabHost.TabSpec>();
	private TabCallback callback;
	/**
	 * Tab-separated string holding the current tag first, then every open tag in order.
	 */
	private String savedTabs;
	private TabHost tabHost;
	private TextView titleView;
	private TextSwitcher titleSwitcher;
	/**
	 * Last tag passed on to tabChangeListener; a repeated change to the same tag is not forwarded
	 * again.
	 */
	private String selectedTag;
	// 滚动到当前tab
	Runnable scrollToCurrentTab = new Runnable() {

		@Override
		public void run() {
			HorizontalScrollView scrollView = (HorizontalScrollView) tabHost
					.findViewById(R.id.mainHorizontalScrollView1);
			View currentView = tabHost.getCurrentTabView();
			// Example: a tab 100 px wide at left 500 inside a 400 px scroll view gives offset 200
			// - 50 = 150 and a target of 350, which puts the tab's centre at the view's centre.
			int scrollPos = currentView.getMeasuredWidth();
			scrollPos /= 2;
			int offset = scrollView.getMeasuredWidth();
			offset /= 2;
			offset -= scrollPos;
			scrollPos = currentView.getLeft() - offset;
			scrollView.smoothScrollTo(scrollPos, 0);
		}
	};

	/**
	 * Set once onRestoreInstanceState has rebuilt the tabs, so the next onAttachedToWindow skips
	 * reloading from preferences; while it is true, saveTabs writes nothing.
	 */
	private boolean restoring;

	private TabHost.OnTabChangeListener tabChangeListener;

	public Tabs(Context context) {
		super(context);
	}

	public Tabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Tabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Tabs(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Falls back to the current tag when v is not one of the tab views.
	 */
	private void closeTabForView(View v) {
		if (tabHost == null)
			return;
		int numTabs = tabHost.getTabWidget().getTabCount();
		String path = tabHost.getCurrentTabTag();
		for (int i = 0; i < numTabs; i++) {
			View current = tabHost.getTabWidget().getChildTabViewAt(i);
			if (current == v)
				path = tabSpecs.get(i).getTag();
		}

		// 只剩一个New标签页时保留它
		if (!path.equals("New") || numTabs > 1)
			closeTab(path);
	}

	/**
	 * The new view sits at index tabCount. It is sized to its text, up to R.dimen.tabwidth on a
	 * single line, and hands clicks and long clicks to this class.
	 */
	private void addTabSpec(TabHost.TabSpec tabSpec) {
		int tabCount = tabHost.getTabWidget().getTabCount();
		tabHost.addTab(tabSpec);
		View v = tabHost.getTabWidget().getChildTabViewAt(tabCount);
		v.setFocusable(false);
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;
		if (v instanceof LinearLayout) {
			LinearLayout layout = (LinearLayout) v;
			layout.setMinimumWidth(0);
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof TextView) {
					TextView textView = (TextView) child;
					textView.setMaxWidth(getResources().getDimensionPixelSize(
							R.dimen.tabwidth));
					textView.setSingleLine();
				}
			}
		}
		v.setOnLongClickListener(this);
		v.setOnClickListener(this);
		v.setFocusable(false);
	}

	/**
	 * Adding the first tab makes it current and fires the listener. So the listener is detached
	 * only when active is in paths but not first: intermediate tabs are then not reported, and it
	 * is reattached before the final selection.
	 */
	private void restoreTabs(List<String> paths, String active) {
		boolean restoreActive = active != null && paths.indexOf(active) > 0;
		// 为防止onTabChanged影响到页面切换，选择置空页面切换监听器
		if (restoreActive)
			tabHost.setOnTabChangedListener(null);
		// 清空所有存在的标签页
		tabHost.clearAllTabs();
		tabSpecs.clear();
		if (paths != null)
			for (String path : paths)
				addTab(path);
		if (restoreActive)
			tabHost.setOnTabChangedListener(this);
		// An active tag that is not among the tabs leaves the first tab selected.
		if (active != null)
			tabHost.setCurrentTabByTag(active);
	}

	private void selectTabForView(View v) {
		if (tabHost == null)
			return;
		int numTabs = tabHost.getTabWidget().getTabCount();
		for (int i = 0; i < numTabs; i++) {
			View current = tabHost.getTabWidget().getChildTabViewAt(i);
			if (current == v) {
				String tag = tabSpecs.get(i).getTag();
				tabHost.setCurrentTabByTag(tag);
			}
		}
	}

	// 将打开的项目path存在prefrence中
	private void saveTabs() {
		// Skipped while restoring so that rebuilding from instance state does not overwrite the
		// stored list.
		if (restoring)
			return;
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getContext()).edit();
		if (tabSpecs.size() > 0) {
			// Example: current "b" with open tabs a and b gives b, tab, a, tab, b;
			// onAttachedToWindow parses this form.
			String string = tabHost.getCurrentTabTag();
			for (TabHost.TabSpec spec : tabSpecs)
				string += "\t" + spec.getTag();
			// Nothing is written when the string equals the value last read from or written to
			// preferences.
			if (string == null || string.equals(savedTabs))
				return;
			editor.putString("tabs", string);
			savedTabs = string;
		} else {
			// With no tabs the key is removed, so the next attach falls back to a single New tab.
			editor.remove("tabs");
		}
		editor.apply();
	}

	// 重新定位到当前tab
	private void refresh() {
		// A null name only re-centres the current tab, because onTabChanged forwards nothing for
		// null.
		onTabChanged(null);
	}

	// 加载打开的项目
	private void addTab(String tag) {
		// A tag that is already open adds nothing; openTab then just selects it.
		for (TabHost.TabSpec spec : tabSpecs)
			if (spec.getTag().equals(tag))
				return;

		String label = "New";
		if (!tag.equals("New")) {
			// The label is the last segment of the decoded tag; for example, a/My%20File.c shows
			// as My File.c.
			label = new File(Uri.decode(tag)).getName();
		}

		// 项目path中的空格问题，解码文件display的名字
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(label)
				.setContent(contentFactory);
		tabSpecs.add(spec);
		addTabSpec(spec);
	}

	// tab页面的切换动画
	private void setNextTitle(String text) {
		// If the shown child has the title id, setText animates to the other child; otherwise
		// setCurrentText replaces the text in place.
		if (titleSwitcher.getCurrentView().getId() == R.id.title)
			titleSwitcher.setText(text);
		else
			titleSwitcher.setCurrentText(text);
	}

	public void removeMissingTabs() {
		// Rebuilds the tabs, keeping "New", content: tags and the paths or file: URIs whose file
		// still exists. The callback is told about each dropped tab. When the current tab was
		// dropped, the last kept tab before it is selected.
		String previous = tabHost.getCurrentTabTag();
		tabHost.clearAllTabs();
		ArrayList<TabHost.TabSpec> toAdd = new ArrayList<TabHost.TabSpec>();
		String lastKeptTag = null;
		for (TabHost.TabSpec spec : tabSpecs) {
			String tag = spec.getTag();
			// New标签用来做初始化默认显示
			if (tag.equals("New") || tag.startsWith("content:")
					|| new File(tag.startsWith("file:") ? Uri.parse(tag).getPath() : tag).exists()) {
				// previous is null only when no tab was current; the first kept tag is then
				// selected.
				if (previous == null)
					previous = tag;
				lastKeptTag = tag;
				toAdd.add(spec);
				addTabSpec(spec);
			} else {
				if (callback != null)
					callback.onTabClosed(tag);
				// When the current tab is dropped, selection moves to the last kept tag before it,
				// or to null, which then leads to tab 0.
				if (tag.equals(previous))
					previous = lastKeptTag;
			}
		}
		tabSpecs.clear();
		tabSpecs.addAll(toAdd);
		if (tabSpecs.size() == 0)// 当没有页面时，默认显示tag名为New的页面
			addTab("New");
		else if (previous != null) {
			tabHost.setCurrentTabByTag(previous);
			return;
		}
		// Reached when only a fresh New tab exists or no kept tag could be chosen.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Only a tag equal to from.toString() is renamed. The new spec takes the old index, and the
	 * host is rebuilt keeping the same current index.
	 */
	public void renameTab(File from, File to) {
		String path = from.toString();
		for (TabHost.TabSpec spec : tabSpecs) {
			if (spec.getTag().equals(path)) {
				TabHost.TabSpec newSpec = tabHost.newTabSpec(to.toString())
						.setIndicator(to.getName()).setContent(contentFactory);
				tabSpecs.set(tabSpecs.indexOf(spec), newSpec);
				int tab = tabHost.getCurrentTab();
				tabHost.clearAllTabs();
				for (TabHost.TabSpec tabSpec : tabSpecs)
					addTabSpec(tabSpec);
				tabHost.setCurrentTab(tab);
				return;
			}
		}
	}

	// 将要关闭的页面应用移除
	public void closeTab(String tag) {
		String previous = tabHost.getCurrentTabTag();
		// A null previous means the current tab itself is being closed.
		if (previous.equals(tag))
			previous = null;
		tabHost.clearAllTabs();
		TabHost.TabSpec removed = null;
		for (TabHost.TabSpec spec : tabSpecs) {
			if (spec.getTag().equals(tag)) {
				if (callback != null)
					callback.onTabClosed(tag);
				removed = spec;
			} else {
				addTabSpec(spec);
			}
		}

		if (removed != null) {
			// Example: closing the last of three tabs (index 2) leaves size 2, so index becomes 1;
			// closing the only tab gives -1 and a fresh New tab.
			int index = tabSpecs.indexOf(removed);
			tabSpecs.remove(removed);
			if (index == tabSpecs.size())
				index--;
			if (index < 0)
				addTab("New");
			else if (previous != null)
				tabHost.setCurrentTabByTag(previous);
			else
				tabHost.setCurrentTab(index);
		}
		saveTabs();
	}

	public void showSavedMessage() {
		if (callback == null)
			return;
		// The toast shows when the callback reports at least one open tag as modified.
		int count = 0;
		for (int i = 0; i < tabSpecs.size(); i++)
			if (callback.isModified(tabSpecs.get(i).getTag()))
				count++;
		if (count > 0)
			Toast.makeText(getContext(), "已保存", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Drops every tab without notifying the callback, then opens path alone.
	 */
	public void resetToTab(String path) {
		tabHost.clearAllTabs();
		tabSpecs.clear();
		openTab(path);
	}

	// 打开tab页，并且将显示定位到这个页面
	public void openTab(String path) {
		Log.e("Tabs", path);
		addTab(path);
		tabHost.setCurrentTabByTag(path);
	}

	// 获取当前tab标签
	public String getCurrentTag() {
		return tabHost.getCurrentTabTag();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Forces full height whatever the parent's layout gave.
		getLayoutParams().height = LayoutParams.MATCH_PARENT;
		if (restoring) {
			restoring = false;
		} else {
			// 从preference中取出上次打开的页面的工程名
			savedTabs = PreferenceManager.getDefaultSharedPreferences(
					getContext()).getString("tabs", "New");
			// Splitting with limit 2 separates the current tag from the rest; a value with no tab,
			// such as the default New, opens that single tag.
			String[] parts = savedTabs.split("\t", 2);
			if (parts.length == 2)
				restoreTabs(Arrays.asList(parts[1].split("\t")), parts[0]);
			else
				openTab(parts[0]);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping another tab selects it. Tapping the current one shows its decoded tag as the
		// title (except for New) and opens the menu; the callback gets onTapCurrentTab in both
		// cases.
		if (tabHost.getCurrentTabView() != v) {
			selectTabForView(v);
			if (callback != null)
				callback.onTapCurrentTab(v);
		} else {
			if (callback != null) {
				if (!"New".equals(tabHost.getCurrentTabTag()))
					setNextTitle(Uri.decode(getCurrentTag()));
				callback.openMenu(v);
				callback.onTapCurrentTab(v);
			}
		}
	}

	// 加载tab视图，及tab选项的样式，选中tab项自动切换到tab listener中
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setLayoutParams(
				new android.support.v7.app.ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		titleSwitcher = (TextSwitcher) findViewById(R.id.barTitle);
		titleView = (TextView) findViewById(R.id.title);
		tabHost = (TabHost) findViewById(R.id.topTabHost);
		// setup() must run before any tab is added, because this host is found by id.
		tabHost.setup();
		tabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);
		tabHost.setOnTabChangedListener(this);
		setOnTabChangedListener(tabChangeListener);
		HorizontalScrollView scroll = (HorizontalScrollView) tabHost.findViewById(R.id.mainHorizontalScrollView1);
		scroll.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int leftWas, int topWas, int rightWas,
					int bottomWas) {
				// Only a change in width re-centres the current tab.
				if (right - left != rightWas - leftWas)
					refresh();
			}
		});
	}

	@Override
	public boolean onLongClick(View v) {
		closeTabForView(v);
		// Returning true consumes the long click, so no click follows it.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		SavedState savedState = (SavedState) parcelable;
		super.onRestoreInstanceState(savedState.getSuperState());
		String[] parts = savedState.path.split("\t", 2);
		if (parts.length == 2)
			restoreTabs(Arrays.asList(parts[1].split("\t")), parts[0]);
		else
			openTab(parts[0]);
		// Set after the rebuild, so the coming onAttachedToWindow keeps these tabs instead of the
		// stored ones.
		restoring = true;
	}

	// 保存打开的页面名到savedState
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Same format as the preference string, parsed back in onRestoreInstanceState.
		String string = tabHost.getCurrentTabTag();
		for (TabHost.TabSpec spec : tabSpecs)
			string += "\t" + spec.getTag();
		return new SavedState(superState, string);
	}

	// 具体的tab切换处理，tab选中，并且滚动页面到选中tab
	@Override
	public void onTabChanged(String name) {
		// Posting runs the scroll later on the UI thread, after the tab change has been handled.
		tabHost.post(scrollToCurrentTab);
		if (tabChangeListener != null)
			if (name != null && !name.equals(selectedTag)) {
				selectedTag = name;
				tabChangeListener.onTabChanged(name);
				if (!"New".equals(tabHost.getCurrentTabTag()))
					setNextTitle(Uri.decode(name));
				saveTabs();
			}
	}

	/**
	 * Every tab shares the title switcher as its content view.
	 */
	private TabHost.TabContentFactory contentFactory = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {
			return titleSwitcher;
		}
	};

	/**
	 * showSavedMessage asks isModified for each tag; closeTab and removeMissingTabs call
	 * onTabClosed for each tag they drop; clicks lead to openMenu and onTapCurrentTab.
	 */
	public interface TabCallback {
		void openMenu(View view);

		boolean isModified(String path);

		void onTapCurrentTab(View view);

		void onTabClosed(String path);
	}

	public void setCallback(TabCallback callback) {
		this.callback = callback;
	}

	// 设置当前tab对应的标签
	public void setCurrentTag(String path) {
		// A tag that matches no tab leaves the selection unchanged.
		tabHost.setCurrentTabByTag(path);
	}

	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		tabChangeListener = listener;
	}

	public void setTitle(String title) {
		// Any exception, such as titleSwitcher not yet being set, is logged and swallowed.
		try {
			titleSwitcher.setText(title);
		} catch (Exception e) {
			Log.e("Tabs", "setTitle: " + title, e);
		}
	}

	public void setTitleClickListener(OnClickListener listener) {
		// titleView is null before inflation or when the layout has no view with the title id.
		if (titleView != null) {
			titleView.setOnClickListener(listener);
		}
	}
}
