/*
 * Built with an MPM and a request name; start() then runs the single matching Process method on
 * this new thread, so the caller's thread does not block on the device.
 */
package com.zalvidor.rhoelements.plugins;

/*
 * Runs one MPM request off the caller's thread: the name given picks the MPM method that talks to
 * the device and raises the request's events.
 */
class CommandThread extends Thread {

	private MPM mpm = null;
	private String command;

	public CommandThread(MPM mpmobject, String commandName)
	{
		mpm = mpmobject;
		command = commandName;
	}

	public void run()
	{
		// Matching is exact and case-sensitive against lowercase names. A name that matches
		// nothing, such as "Open", ends the thread without any call, and a null name throws
		// NullPointerException here.
		if (command.equals("open"))
			mpm.ProcessOpen();
		else if (command.equals("close"))
			mpm.ProcessClose();
		else if (command.equals("promptmessage"))
			mpm.ProcessPromptMessageWithConfirmation();
		else if (command.equals("menuchoiceselection"))
			mpm.ProcessMenuChoiceSelection();
		else if (command.equals("getcarddata"))
			mpm.ProcessGetCardData();
		else if (command.equals("dataentryrequest"))
			mpm.ProcessDataEntryRequest();
		else if (command.equals("removecard"))
			mpm.ProcessRemoveCard();
		else if (command.equals("createmac"))
			mpm.ProcessCreateMAC();
		else if (command.equals("validatemac"))
			mpm.ProcessValidateMAC();
		else if (command.equals("querybatterylevel"))
			mpm.ProcessQueryBatteryLevel();
		else if (command.equals("completeonlineemv"))
			mpm.ProcessCompleteOnlineEMV();
		else if (command.equals("getemvtags"))
			mpm.ProcessGetEMVTags();
		else if (command.equals("setemvtags"))
			mpm.ProcessSetEMVTags();
		else if (command.equals("authorizecard"))
			mpm.ProcessAuthorizeCard();
		else if (command.equals("getpinblock"))
			mpm.ProcessGetPINBlock();
	}
}
