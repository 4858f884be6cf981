/*
 * A base fragment whose view comes from xUtils annotation injection and whose initView hook runs
 * once that view exists. It also wraps a private "pdfmaker" preferences file, doing nothing or
 * returning null while no activity is attached.
 */
package com.example.pdfmaker.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.xutils.x;

@SuppressWarnings("deprecation")
public class BaseFragment extends Fragment{
	protected View mView;
	protected Bundle myArgs;
	
	
	public Bundle getMyArgs() {
		return myArgs;
	}


	public void setMyArgs(Bundle myArgs) {
		this.myArgs = myArgs;
	}


	public void initView() {
	}

	public void initData() {
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 创建view
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// xUtils inflates the layout named by the subclass's @ContentView and fills its
		// @ViewInject fields, so those fields are set before onViewCreated calls initView.
		return x.view().inject(this, inflater, container);
	}

	/**
	 * 初始化view
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setSharedPreferences(String key, String value) {
		// getActivity() is null when the fragment is detached, and the write is then skipped
		// without notice.
		if (getActivity() != null) {
			SharedPreferences preferences = getActivity().getSharedPreferences("pdfmaker", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * 移出指定的shared preferences
	 *
	 * @param key
	 */
	public void removeSharedPreferences(String key) {
		if (getActivity() != null) {
			SharedPreferences preferences = getActivity().getSharedPreferences("pdfmaker", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key);
			editor.commit();
		}
	}

	/**
	 * 获取指定的shared preferences
	 *
	 * @param key
	 * @return
	 */
	public String getSharedPreferences(String key) {
		if (getActivity() != null) {
			SharedPreferences preferences = getActivity().getSharedPreferences("pdfmaker", Context.MODE_PRIVATE);
			// Returns null both for a missing key and when detached, so callers can't tell the two
			// apart.
			return preferences.getString(key, null);
		}else {
			return null;
		}
	}
}
