/*
 * Shows the site notice screen. Tapping the mail address opens a chooser of mail apps, tapping the
 * phone number places a call once CALL_PHONE is granted, and the installed version code is
 * displayed.
 */
package com.welredor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.airleben.airlpt216.R;

public class SiteNoticeActivity extends AppCompatActivity {

  TextView tvMail;
  TextView tvPhone;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.site_notice);

    // E-Mail
    tvMail = (TextView) findViewById(R.id.tvMail);
    tvMail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The address comes from the eMail string resource as a mailto URI. ACTION_SENDTO inside a
        // chooser offers only apps that handle mailto links.
        final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getResources().getString(R.string.eMail), null));
        startActivity(Intent.createChooser(email, SiteNoticeActivity.this.getResources().getString(R.string.sendMail)));
      }
    });

    // Phone
    tvPhone = (TextView) findViewById(R.id.tvPhone);
    tvPhone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent_Call = new Intent(Intent.ACTION_CALL);
        intent_Call.setData(Uri.parse("tel:01234567890"));
        // ACTION_CALL needs CALL_PHONE at runtime. Without it the permission is requested and the
        // tap calls nothing; once granted, the next tap calls.
        if (ActivityCompat.checkSelfPermission(SiteNoticeActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(SiteNoticeActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
          return;
        }
        startActivity(intent_Call);
      }
    });

      // version code
      int versionCode = -1;
      try {
          // Looks up this app's own package with no flags, since only the version code is read.
          versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
          // version code stays -1
      }

      // set version code
      ((TextView)this.findViewById(R.id.textView_Version)).setText("V-Code " + versionCode);
  } // onCreate
}
