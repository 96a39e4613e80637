package com.maven.mavenflip;

import com.maven.mavenflip.util.ListIssueActivity;

/**
 * The issues of one publication (extra "cd"); the screen is util.ListIssueActivity.
 */
public class IssueActivity extends ListIssueActivity {
}
