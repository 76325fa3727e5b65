/*
 * Connects page settings to an MPM device object, and device events back to the page. onSetting
 * matches each setting by its lowercased name and calls one MPM command, usually with the value
 * split on "//" into arguments. The "dataevent" setting stores the URL that events are sent to.
 * The constructor registers this plugin as the MPM's listener, so each event is logged and then
 * sent to that URL as named data and method values. An event that arrives before any "dataevent"
 * setting is sent with an empty URL.
 */
package com.zalvidor.rhoelements.plugins;

import com.zalvidor.rhoelements.Common;
import com.zalvidor.rhoelements.LogEntry;
import com.zalvidor.rhoelements.NavigateException;
import com.zalvidor.rhoelements.PluginSetting;
import com.zalvidor.rhoelements.Version;

import java.util.EventObject;

public class MPMPlugin extends Plugin implements MPMEventClassListener
{
	/**
	 * Parameter names; their order must match the values array built in handleMPMEventClassEvent.
	 */
	private static final String[] NAMES = { "data", "method" };
	/**
	 * Stays empty until a "dataevent" setting arrives.
	 */
	private String dataEventCallbackUrl = "";
	private MPM mpm;

	public MPMPlugin()
	{
		this.mpm = new MPM();
		// Registering here means every MPM event reaches handleMPMEventClassEvent for the whole
		// life of this plugin.
		this.mpm.addEventListener(this);

	}
	
	@Override
	public void onShutdown() 
	{
	}

	@Override
	public void onSetting(PluginSetting setting) 
	{
		// Lowercasing makes setting names case-insensitive; the value keeps its case.
		String settingName = setting.getName().toLowerCase();
		String settingValue = setting.getValue();
		
		if(settingName.equals("dataevent"))
		{
			dataEventCallbackUrl = settingValue;
		}
		else if(settingName.equals("open"))
		{
			// For example, "a//b" is passed as {"a", "b"}.
			this.mpm.Open(settingValue.split("//"));
		}
		else if (settingName.equals("close"))
		{
			this.mpm.Close();
		}
		else if (settingName.equals("promptmenu"))
		{
			this.mpm.MenuChoiceSelection(settingValue.split("//"));
		}
		else if (settingName.equals("enablekeypad"))
		{
			this.mpm.EnableKeyPad();
		}
		else if (settingName.equals("enablekeybeep"))
		{
			this.mpm.EnableKeyBeep();
		}
		else if (settingName.equals("disablekeypad"))
		{
			this.mpm.DisableKeyPad();
		}
		else if (settingName.equals("disablekeybeep"))
		{
			this.mpm.DisableKeyBeep();
		}
		else if (settingName.equals("readcarddata"))
		{
			this.mpm.GetCardData(settingValue.split("//"));
		}
		else if (settingName.equals("promptmessage"))
		{
			this.mpm.PromptMessage(settingValue.split("//"));
		}
		else if (settingName.equals("promptadditionalinfo"))
		{
			this.mpm.DataEntryRequest(settingValue.split("//"));
		}
		else if (settingName.equals("promptpin"))
		{
			this.mpm.GetPinBlock(settingValue.split("//"));
		}
		else if (settingName.equals("cancelprevmethod"))
		{
			this.mpm.CancelCommand();
		}
		else if (settingName.equals("getbatterylevel"))
		{
			this.mpm.QueryBatteryLevel();
		}
		else if (settingName.equals("createmac"))
		{
			this.mpm.CreateMAC(settingValue);
		}
		else if (settingName.equals("validatemac"))
		{
			// For example, "x" becomes "x//D" and is passed as {"x", "D"}.
			settingValue = settingValue + "//D"; // appends a trailing "D" field
			this.mpm.ValidateMAC(settingValue.split("//"));
		}
		else if (settingName.equals("completeonlineemv"))
		{
			settingValue = settingValue + "//D"; // appends a trailing "D" field
			this.mpm.CompleteOnlineEMV(settingValue.split("//"));
		}
		else if (settingName.equals("getemvtags"))
		{
			// The pipe is escaped because split takes a regex, so "a|b" gives {"a", "b"}.
			this.mpm.GetEMVTags(settingValue.split("\\|"));
		}
		else if (settingName.equals("setemvtags"))
		{
			settingValue = settingValue + "//D"; // appends a trailing "D" field
			this.mpm.SetEMVTags(settingValue.split("//"));
		}
		else if (settingName.equals("authorizecard"))
		{
			settingValue = settingValue + "//D"; // appends a trailing "D" field
			this.mpm.AuthorizeCard(settingValue.split("//"));
		}		
		else if (settingName.equals("removecard"))
		{
			this.mpm.RemoveCard(settingValue.split("//"));
		}		

		
	}
	
	@Override
	public void handleMPMEventClassEvent(EventObject e)
	{
		// Both casts assume the event is an MPMEventData; any other EventObject throws
		// ClassCastException.
		Common.logger.add(new LogEntry(2, "Event Callback: Data= " + ((MPMEventData)e).data + ", Method= " + ((MPMEventData)e).method));
		
		try 
		{

			String[] values = { ((MPMEventData)e).data, ((MPMEventData)e).method }; 
			
			this.navigate(dataEventCallbackUrl, NAMES, values);
			
		}
		catch (NavigateException e1) 
		{
			// A failed navigation is only printed, so that event never reaches the page.
			e1.printStackTrace();
		}

		
	}//end handleMPMEventClassEvent

	public static Version getVersion()
	{	
		return new Version("MPM");
	}//end getVersion
	



}
