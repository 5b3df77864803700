/*
 * Builds a dispatcher that maps named ancillary resource keys to update strategies, then asks it
 * to request updates when the task starts. buildTasks registers a fixed set of keys (new version,
 * localisation, terms, welcome message, metadata, roaming rules, sort order, settings and
 * colours), then fixed image keys served by ResourceCacheUpdateStrategy, then five image keys for
 * each item held by the UploadManager. onStart works only when
 * RoamingConfig.isInternationalRoaming() is true. It builds the dispatcher, requests updates and
 * stores the dispatcher's subscriber value under "update.version" in SettingsStore. Any Throwable
 * in that chain is logged and not rethrown, and the other task callbacks do nothing.
 */
package com.bridato.snc.ancillary;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.roaming.RoamingConfig;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.app.update.strategy.AppSettingsAncillaryUpdateStrategy;
import com.bridato.snc.app.update.strategy.ExitUpdateStrategy;
import com.bridato.snc.app.update.strategy.LocalisationUpdateStrategy;
import com.bridato.snc.app.update.strategy.OperatorTermsUpdateStrategy;
import com.bridato.snc.app.update.strategy.ResourceCacheUpdateStrategy;
import com.bridato.snc.app.update.strategy.RoamingRulesUpdateStrategy;
import com.bridato.snc.app.update.strategy.SnsMetadataUpdateStrategy;
import com.bridato.snc.app.update.strategy.SortOrderUpdateStrategy;
import com.bridato.snc.app.update.strategy.UpdateDispatcher;
import com.bridato.snc.app.update.strategy.WelcomeMessageUpdateStrategy;
import com.bridato.snc.log.Logger;
import com.bridato.snc.settings.SettingsStore;
import com.bridato.snc.populator.CommunityPopulator;
import com.bridato.snc.task.Task;
import com.bridato.snc.upload.SortedMetaList;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.upload.UploadManager;

/**
 * Checks the web to see if there are any ancillary resources which need to be
 * refreshed.
 */
public class AncillaryUpdater extends Task {

	/**
	 * Its items provide the keys for the per-item image entries, and it is also handed to the
	 * sort-order strategy.
	 */
	private UploadManager account;

	/**
	 * A single connector shared by the dispatcher and every strategy it registers.
	 */
	protected HttpConnector context;

	/**
	 * Given to the strategies that persist what they fetch.
	 */
	protected RecordStorage storage;

	private CommunityPopulator communityPopulator;

	public AncillaryUpdater(UploadManager account, RecordStorage storage, HttpConnector context, CommunityPopulator communityPopulator) {
        this.account = account;
        this.storage = storage;
        this.context = context;
		this.communityPopulator = communityPopulator;
	}

	/**
	 * A new dispatcher is built on every call, so the per-item keys match the items account holds
	 * at that moment.
	 */
	protected UpdateDispatcher buildTasks() {

		UpdateDispatcher ancillaryTasks = new UpdateDispatcher(this.context);

		ancillaryTasks.register("newVersion", new ExitUpdateStrategy(this.context, this.storage));
		ancillaryTasks.register("localisation", new LocalisationUpdateStrategy(this.context, this.storage));
		ancillaryTasks.register("operatorTerms", new OperatorTermsUpdateStrategy(this.context));
		ancillaryTasks.register("welcomeMessage", new WelcomeMessageUpdateStrategy(this.context));
		ancillaryTasks.register("snsMetadata", new SnsMetadataUpdateStrategy(this.storage, this.context));
		ancillaryTasks.register("roaming.rules", new RoamingRulesUpdateStrategy(this.context));
		ancillaryTasks.register("sn.sortorder", new SortOrderUpdateStrategy(this.context, this.account, this.communityPopulator));
		ancillaryTasks.register("appSettings", new AppSettingsAncillaryUpdateStrategy(this.context, this.storage));
		ancillaryTasks.register("colors", new ColorAncillaryUpdateStrategy(this.context, this.storage));

		// Each image key gets its own ResourceCacheUpdateStrategy instance rather than a shared
		// one.
		ancillaryTasks.register("splashscreen.img", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("background.img", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("carousel.left.img", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("carousel.right.img", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("temp.author.image", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("folder.img", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("section.open.img", new ResourceCacheUpdateStrategy(this.context));
		ancillaryTasks.register("section.closed.img", new ResourceCacheUpdateStrategy(this.context));

		// For each item, five keys are formed by appending suffixes to its key: an item keyed
		// "abc" registers "abc.logo.img", "abc.small.img", "abc.carousel.img" and the two arrow
		// keys. An empty list adds no keys.
		SortedMetaList sns = this.account.getAllItems();
		for (int idx = 0; idx < sns.size(); idx++) {
			UploadItem item = sns.getEntry(idx);

			String key = item.getKey();

			ancillaryTasks.register(key.concat(".logo.img"), new ResourceCacheUpdateStrategy(this.context));
			ancillaryTasks.register(key.concat(".small.img"), new ResourceCacheUpdateStrategy(this.context));
			ancillaryTasks.register(key.concat(".carousel.img"), new ResourceCacheUpdateStrategy(this.context));
			ancillaryTasks.register(key.concat(".carousel.left.arrow.img"), new ResourceCacheUpdateStrategy(this.context));
			ancillaryTasks.register(key.concat(".carousel.right.arrow.img"), new ResourceCacheUpdateStrategy(this.context));
		}

		return ancillaryTasks;
	}

	public void onStart() {

		// When isInternationalRoaming returns false, onStart returns without building or
		// requesting anything.
		if (RoamingConfig.isInternationalRoaming()) {
			try{
				Logger.log("Running Ancillary Update");
				UpdateDispatcher dispatcher = this.buildTasks();
				dispatcher.requestUpdates();
				// The subscriber value is read only after requestUpdates has returned.
				SettingsStore.getInstance().put("update.version", dispatcher.getSubscriber());
			}
			catch (Throwable th) {
				Logger.logError("Error loading ancillary data", th);
			}
		}
	}

	/**
	 * No completion, error or cancel handling is done here; failures are handled inside onStart.
	 */
	public void onComplete() {

	}

	public void onError(Throwable th) {

	}

	public final void onCancel() {
	}
}
