/*
 * Lists the user's organizations of org type "1", taken from OrgManager, as tappable cards in the
 * meOrganization layout. setMyOrganizations clears the layout first, so calling it again rebuilds
 * the list instead of adding duplicates. Each card shows a name, loads a small icon through
 * FinalBitmap, opens OrganizationActivity with its qyescode on tap, and carries a
 * "qyescode,isSuperManager" tag.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class MeOrganizationActivity extends Activity {
	private LinearLayout myOrgsLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meorganization);
		
		  myOrgsLayout = (LinearLayout) findViewById(R.id.meOrganization);
		  setMyOrganizations();

	}
	
	// 自己的公司控件
	public void setMyOrganizations() {
		myOrgsLayout.removeAllViews();
		List<OrgInfoBean> myCompanyBeans = OrgManager.getInstance()
				.getEnterprisesByOrgType("1");
		// A null list leaves the layout empty.
		if (myCompanyBeans != null) {
			for (final OrgInfoBean org : myCompanyBeans) {
				RelativeLayout mycompnayLayout = (RelativeLayout) getLayoutInflater().inflate(
						R.layout.item_mycompany_biscard, null);
				// A null or empty short name falls back to the full orgname.
				if (org.getOrgShortName() != null && !"".equals(org.getOrgShortName())) {
					((TextView) mycompnayLayout.findViewById(R.id.cpname)).setText(org
							.getOrgShortName());
				} else {
					((TextView) mycompnayLayout.findViewById(R.id.cpname)).setText(org
							.getOrgname());
				}

				FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),
						2097152, 20971520, 2);
				String head_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(org
						.getQyescode());
				// companytree serves as both the loading and the failure image, so a card shows it
				// until its icon arrives or if loading fails.
				fb.configLoadfailImage(R.drawable.companytree);
				fb.configLoadingImage(R.drawable.companytree);
				ImageView imgOrgIcon = (ImageView) mycompnayLayout.findViewById(R.id.mycompany);
				fb.display(imgOrgIcon, head_url, 80, 80);

				myOrgsLayout.addView(mycompnayLayout);

				mycompnayLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();

						intent.setClass(MeOrganizationActivity.this, OrganizationActivity.class);
						intent.putExtra("qyescode", org.getQyescode());
						startActivityForResult(intent, 0);

					}
				});
				int isSupercompanyManager = org.getIsSuperManager();
				// E.g. qyescode "A1" with a super-manager value of 0 gives the tag "A1,0".
				mycompnayLayout.setTag(org.getQyescode() + "," + isSupercompanyManager);
				// Only cards whose super-manager value is 0 get a context menu.
				if (isSupercompanyManager == 0)
					registerForContextMenu(mycompnayLayout);
			}
		}
	}	

}
