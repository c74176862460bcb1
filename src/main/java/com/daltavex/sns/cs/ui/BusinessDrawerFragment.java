/*
 * Fragment whose view is a white scroll view holding a vertical list, hidden until it is toggled.
 * openDrawerMenu rebuilds the list from OrgManager's organizations of type "3" on every open and
 * hides the view on the next call. Each row shows the short name, or the full name when the short
 * name is empty, plus a small head icon. Tapping a row hides the drawer and opens
 * OrganizationActivity with that row's qyescode.
 */
package com.daltavex.sns.cs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 商圈左侧边栏：列出我订阅的公众号(orgType为3的组织)，点击进入该组织。
 * 平时隐藏，openDrawerMenu()时显示。
 */
public class BusinessDrawerFragment extends Fragment {

	private ScrollView drawerView;
	private LinearLayout listLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		drawerView = new ScrollView(getActivity());
		drawerView.setBackgroundResource(R.color.white);
		listLayout = new LinearLayout(getActivity());
		listLayout.setOrientation(LinearLayout.VERTICAL);
		drawerView.addView(listLayout);
		drawerView.setVisibility(View.GONE);
		return drawerView;
	}

	/**
	 * 打开侧边栏；再次调用时关闭
	 */
	public void openDrawerMenu() {
		// There is nothing to toggle before onCreateView has built the view.
		if (drawerView == null) {
			return;
		}
		if (drawerView.getVisibility() == View.VISIBLE) {
			drawerView.setVisibility(View.GONE);
		} else {
			// The list is refilled on each open, so its rows follow the current local data.
			setPublicNumbers();
			drawerView.setVisibility(View.VISIBLE);
		}
	}

	// 每次打开时按本地数据重建列表
	private void setPublicNumbers() {
		listLayout.removeAllViews();
		List<OrgInfoBean> subs = OrgManager.getInstance().getEnterprisesByOrgType("3");
		// A null list leaves the drawer empty.
		if (subs == null) {
			return;
		}
		for (final OrgInfoBean org : subs) {
			View item = getActivity().getLayoutInflater().inflate(R.layout.item_mycompany_biscard, null);
			// 优先显示简称
			if (org.getOrgShortName() != null && !"".equals(org.getOrgShortName())) {
				((TextView) item.findViewById(R.id.cpname)).setText(org.getOrgShortName());
			} else {
				((TextView) item.findViewById(R.id.cpname)).setText(org.getOrgname());
			}
			// Each row creates its own FinalBitmap loader on the app cache directory, and the same
			// placeholder is shown while loading and on failure.
			FinalBitmap fb = FinalBitmap.create(getActivity(), QyesApp.getCacheDir(), 2097152, 20971520, 2);
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
			fb.display((ImageView) item.findViewById(R.id.mycompany),
					ApplicationFileServiceInvoker.getOrgHeadIconSmall(org.getQyescode()), 80, 80);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding the drawer first means it is closed when the user comes back.
					drawerView.setVisibility(View.GONE);
					Intent intent = new Intent(getActivity(), OrganizationActivity.class);
					intent.putExtra("qyescode", org.getQyescode());
					startActivity(intent);
				}
			});
			listLayout.addView(item);
		}
	}
}
