package tv.weltabex.iptv;

/**
 * The same app started as the TV home screen; MainActivity tells the page homeLaunch='true' for it.
 */
public class HomeActivity extends MainActivity {}
