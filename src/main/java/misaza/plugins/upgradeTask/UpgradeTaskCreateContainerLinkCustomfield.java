/*
 * A plugin upgrade task that makes sure container-link custom fields exist and are locked.
 * doUpgrade first collects every custom field whose type key matches the container-link type. If
 * any are found, each one is locked; otherwise a single global field is created, given a German
 * translation, and then locked. Locking goes through the managed configuration service and marks
 * the field as managed with LOCKED access. A failure while creating the field is reported as one
 * translated message, and an empty collection signals success.
 */
package misaza.plugins.upgradeTask;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.i18n.DefaultMessage;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.EasyList;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * This task creates the container-link custom field. If there are container-link custom fields available they will be used.
 *
 */
public class UpgradeTaskCreateContainerLinkCustomfield implements PluginUpgradeTask {

    /**
     * Taken from ComponentAccessor in the constructor and used only to list existing fields; field
     * creation fetches its own manager.
     */
    private CustomFieldManager customFieldManager;

    private ManagedConfigurationItemService managedConfigurationItemService;

    private I18nResolver i18nResolver;

    /**
     * Used only to supply the plugin key that ties this task to its plugin.
     */
    private PluginLicenseManager pluginLicenseManager;

    /**
     * Constructor
     * @param managedConfigurationItemService
     */
    public UpgradeTaskCreateContainerLinkCustomfield(ManagedConfigurationItemService managedConfigurationItemService, I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager)
    {
        this.customFieldManager = ComponentAccessor.getCustomFieldManager();
        this.managedConfigurationItemService = managedConfigurationItemService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * If container-link fields already exist, all of them are locked and none is created.
     * Otherwise one field is created and then locked. A GenericEntityException is printed and
     * returned as a message, so the task counts as failed and runs again.
     */
    @Override
    public Collection<Message> doUpgrade() throws Exception
    {
        CustomField customField = null;
        // Collected before any change, so a field created later in the same run is never part of
        // this list.
        List<CustomField> existingCustomFields = getExistingContainerCustomfields();

        try{
            // use the existing custom fields
            if(existingCustomFields.size() > 0){
                for(CustomField existingCustomField : existingCustomFields){
                    this.lockCustomfield(existingCustomField, this.managedConfigurationItemService);
                }

                // otherwise create the new customfield for this task
            } else {
                customField = this.createContainerCustomfield();
            }
        } catch (GenericEntityException e){
            e.printStackTrace();
            return Collections.singletonList(new DefaultMessage(i18nResolver.getText("epic-sum-up-fail-upgrade-container-link-field")));
        }

        // lock the new custom field
        if(customField != null){
            this.lockCustomfield(customField, this.managedConfigurationItemService);
        }

        // An empty collection tells the upgrade framework that the task succeeded.
        return Collections.emptySet();
    }

    @Override
    public int getBuildNumber()
    {
        // Note: the upgrade tasks are performed in order of ascending build numbers.
        return 12;
    }

    @Override
    public String getShortDescription()
    {
        return "Creates the container link Customfield and automatically locks it.";
    }

    /**
     * The key comes from the license manager and identifies which plugin this task belongs to.
     */
    public String getPluginKey() {

        return this.pluginLicenseManager.getPluginKey();
    }

    private CustomField createContainerCustomfield() throws GenericEntityException {
        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();

        // EasyList.buildNull gives a list holding one null entry; passed as the issue types, that
        // null means the field applies to all issue types.
        List issueTypeList = EasyList.buildNull();
        // This type key must match the one checked in getExistingContainerCustomfields, so later
        // runs find the field created here instead of creating another.
        CustomFieldType customFieldType = manager.getCustomFieldType("misaza.plugins.epicSumUp:epic-sum-up-container-link");
        CustomFieldSearcher customFieldSearcher = manager.getCustomFieldSearcher("misaza.plugins.epicSumUp:epic-sum-up-custom-field-container-searcher");
        // The global context together with the null issue-type entry makes the new field available
        // in every project.
        CustomField newContainerField = manager.createCustomField("Container Link",
                "Choose a container to assign this issue to.",
                customFieldType,
                customFieldSearcher,
                EasyList.build(GlobalIssueContext.getInstance()),
                issueTypeList);


        // Adds a German name and description for the de_DE locale; other locales see the English
        // values given above.
        ComponentAccessor.getTranslationManager()
                .setCustomFieldTranslation(newContainerField, new Locale("de", "DE"), "Container Verknüpfung", "Wählen Sie einen Container aus, dem Sie diesen Vorgang zuordnen wollen.");

        return newContainerField;
    }

    /**
     * Locks the given custom field
     *
     * @param customField
     */
    private void lockCustomfield(CustomField customField, ManagedConfigurationItemService managedConfigurationItemService){

        // The managed view of the field is fetched and rebuilt through its builder rather than
        // changed in place, and the built copy is what gets stored.
        ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);

        managedConfigurationItem = managedConfigurationItem.newBuilder()
                .setManaged(true)
                .setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED)
                .build();

        // Saving the rebuilt item is the step that actually applies the managed flag and the
        // LOCKED level.
        managedConfigurationItemService.updateManagedConfigurationItem(managedConfigurationItem);
    }

    /**
     * Returns all container-link customfields.
     * @return List of custom fields of the container-link type.
     */
    private ArrayList<CustomField> getExistingContainerCustomfields(){
        ArrayList<CustomField> customFields = new ArrayList<CustomField>();
        List<CustomField> allCustomFields = this.customFieldManager.getCustomFieldObjects();

        for(CustomField customField : allCustomFields){
            // Fields are matched by type key, not by name, so a renamed container-link field still
            // counts and a field of another type called Container Link does not.
            if (customField.getCustomFieldType().getKey().equals("misaza.plugins.epicSumUp:epic-sum-up-container-link")){
                customFields.add(customField);
            }
        }

        return customFields;
    }
}
