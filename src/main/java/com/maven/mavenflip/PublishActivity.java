package com.maven.mavenflip;

import com.maven.mavenflip.util.ListPublishActivity;

/**
 * The publications screen; it is util.ListPublishActivity.
 */
public class PublishActivity extends ListPublishActivity {
}
