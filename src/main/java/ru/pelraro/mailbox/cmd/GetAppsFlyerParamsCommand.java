/*
 * Reads the placement id and the pub-native id from the Context, passes them to
 * AdsCampaignHelper's static setters and logs both. It returns an empty CommandResult. It runs on
 * the single-command executor named FILE_IO.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.AdsCampaignHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetAppsFlyerParamsCommand")
public class GetAppsFlyerParamsCommand extends Command {

	private static final Log log = Log.getLog(GetAppsFlyerParamsCommand.class);

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return collectAppsFlyerParams(commandContext);
    }

    public GetAppsFlyerParamsCommand(Context context) {
		super(context);
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext cc) {
		return cc.getSingleCommandExecutor("FILE_IO");
	}

	protected CommandResult collectAppsFlyerParams(CommandContext cc) {
		// The Context given to the constructor is the only argument passed to super and is read
		// back here as the params.
		final Context context = (Context)getParams();
		String placementId = AdsCampaignHelper.getPlacementId(context);
		String pubNativeId = AdsCampaignHelper.getPubNativeId(context);
		AdsCampaignHelper.setPlacementId(placementId);
		AdsCampaignHelper.setPubNativeId(pubNativeId);
		log.d("placementId : " + placementId);
		log.d("pubNativeId : " + pubNativeId);
		return new CommandResult();
	}
}
