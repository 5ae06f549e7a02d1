/*
 * Opens a group member's profile screen, choosing the servicer profile for tutors and the customer
 * profile for everyone else. The overloads fill defaults (no home module type, fromServicer false)
 * and all lead into launchProfileWithFlag. The customer screen receives only the member, so the
 * module type and flag affect tutors alone.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;

import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.profile.CustomerProfileActivity;
import cn.obvalia.talk.ui.profile.ServicerProfileActivity;

public class ProfileLauncher {
  public static void launchProfile(Context context, GroupMember groupMember) {
    launchProfile(context, groupMember, null);
  }

  public static void launchProfile(Context context, GroupMember groupMember, HomeModuleType homeModuleType) {
    launchProfileWithFlag(context, groupMember, homeModuleType, false);
  }

  public static void launchProfileWithFlag(Context context, GroupMember groupMember, HomeModuleType homeModuleType, boolean fromServicer) {
    if(groupMember.isTutor()) {
      ServicerProfileActivity.start(context, groupMember, homeModuleType, fromServicer);
    } else {
      CustomerProfileActivity.start(context, groupMember);
    }

  }

  public static void launchProfileAsServicer(Context context, GroupMember groupMember) {
    launchProfileWithFlag(context, groupMember, null, true);
  }
}
