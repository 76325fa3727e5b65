package com.zalvidor.rhoelements.plugins;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

import com.zalvidor.rhoelements.NavigateException;
import com.zalvidor.rhoelements.PluginSetting;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Plugin
{
	// The page's side: every URL the plug-in navigated to, in order.
	private final List<String> page = new CopyOnWriteArrayList<String>();

	public abstract void onSetting(PluginSetting setting);

	public abstract void onShutdown();

	/**
	 * Hands the page the URL with each name=value pair added as a URL-encoded query parameter.
	 */
	protected void navigate(String url, String[] names, String[] values) throws NavigateException
	{
		if (url == null || url.length() == 0)
			throw new NavigateException("No URL to navigate to");
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (int i = 0; i < names.length; i++)
		{
			String value = values[i] == null ? "" : values[i];
			sb.append(sep).append(URLEncoder.encode(names[i], StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			sep = '&';
		}
		page.add(sb.toString());
		System.out.println("page <- " + sb);
	}

	public List<String> getPage()
	{
		return page;
	}
}
