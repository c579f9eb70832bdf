// Stand-in Jira host: in-memory implementations of the Jira, Jira Software, SAL and UPM services
// the plugin calls, registered as the host's components.
package standin;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.property.ProjectPropertyHelper;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.converters.DoubleConverterImpl;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.template.VelocityParamFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Registers in-memory versions of host services as components of the Jira object, mostly as
 * anonymous classes or lambdas over its maps of issues, projects, users, custom fields and
 * settings. Order matters where one service is built from another, as JiraDurationUtils is from
 * the ApplicationProperties registered just before it. Texts come from I18N through text(), which
 * gives back the key when no pattern is found. A custom field edit flows from IssueServiceImpl
 * validation into the issue's modified values, and IssueManager.updateIssue then writes each one
 * through its field's type.
 */
final class Services {
    /** The plugin's i18n text, filled when the plugin's descriptor is read. */
    static final Properties I18N = new Properties();

    private Services() {
    }

    static String text(String key, Object... arguments) {
        String pattern = I18N.getProperty(key);
        return pattern == null ? key : MessageFormat.format(pattern, arguments);
    }

    static void register(final Jira jira) {
        final DoubleConverterImpl doubleConverter = new DoubleConverterImpl();
        jira.register(DoubleConverter.class, doubleConverter);
        jira.register(ApplicationProperties.class, new ApplicationProperties() {
            public String getString(String key) {
                return jira.applicationProperties.get(key);
            }

            // Reads the same map as getString, with no built-in defaults behind it as Jira has.
            public String getDefaultBackedString(String key) {
                return jira.applicationProperties.get(key);
            }
        });
        jira.register(JiraDurationUtils.class, new JiraDurationUtils(jira.getComponent(ApplicationProperties.class)));
        final I18nHelper i18nHelper = new I18nHelper() {
            public Locale getLocale() {
                return Locale.ENGLISH;
            }

            public String getText(String key) {
                return text(key);
            }
        };
        // Both lookups ignore the locale or user and give the one English helper, where Jira picks
        // a helper per locale.
        jira.register(I18nHelper.BeanFactory.class, new I18nHelper.BeanFactory() {
            public I18nHelper getInstance(Locale locale) {
                return i18nHelper;
            }

            public I18nHelper getInstance(ApplicationUser user) {
                return i18nHelper;
            }
        });
        jira.register(I18nResolver.class, new I18nResolver() {
            public String getText(String key) {
                return text(key);
            }

            public String getText(String key, Serializable... arguments) {
                return text(key, (Object[]) arguments);
            }
        });
        jira.register(JiraAuthenticationContext.class, new JiraAuthenticationContext() {
            public ApplicationUser getLoggedInUser() {
                return jira.getLoggedInUser();
            }

            public Locale getLocale() {
                return Locale.ENGLISH;
            }

            public I18nHelper getI18nHelper() {
                return i18nHelper;
            }
        });
        // Every user gets English here, whatever their profile locale.
        jira.register(LocaleManager.class, user -> Locale.ENGLISH);
        jira.register(VelocityParamFactory.class, () -> {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("baseurl", jira.applicationProperties.get("jira.baseurl"));
            return params;
        });
        jira.register(IssueManager.class, new IssueManager() {
            public MutableIssue getIssueObject(Long id) {
                return id == null ? null : jira.issues.get(id);
            }

            // Only current keys are found. Jira's getIssueObject(String) also follows keys an
            // issue had before it was moved.
            public MutableIssue getIssueObject(String key) {
                return getIssueByCurrentKey(key);
            }

            public MutableIssue getIssueByCurrentKey(String key) {
                for (IssueImpl issue : jira.issues.values()) {
                    if (issue.key.equals(key)) {
                        return issue;
                    }
                }
                return null;
            }

            // The event option and mail flag are ignored, so no issue event or mail follows an
            // update here.
            public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
                IssueImpl impl = (IssueImpl) issue;
                for (Map.Entry<CustomField, Object> change : impl.modifiedValues.entrySet()) {
                    change.getKey().getCustomFieldType().updateValue(change.getKey(), impl, change.getValue());
                }
                impl.modifiedValues.clear();
                impl.updated = new Timestamp(System.currentTimeMillis());
                return impl;
            }
        });
        jira.register(ProjectManager.class, new ProjectManager() {
            public Project getProjectObj(Long id) {
                return id == null ? null : jira.projects.get(id);
            }

            public List<Project> getProjects() {
                return new ArrayList<Project>(jira.projects.values());
            }
        });
        jira.register(ProjectService.class, user -> ServiceOutcomeImpl.ok(jira.getComponent(ProjectManager.class).getProjects()));
        jira.register(com.atlassian.jira.user.util.UserManager.class, jira::getUser);
        jira.register(IssueTypeManager.class, new IssueTypeManager() {
            public Collection<IssueType> getIssueTypes() {
                return new ArrayList<IssueType>(jira.issueTypes.values());
            }

            public IssueType getIssueType(String id) {
                return jira.issueTypes.get(id);
            }
        });
        jira.register(CustomFieldValuePersister.class, new CustomFieldValuePersister() {
            public List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType persistenceFieldType) {
                return jira.storedValues(field, issueId);
            }

            // Only the first value is kept, so a multi-value field holds one value here, where
            // Jira stores each one.
            public void updateValues(CustomField field, Long issueId, PersistenceFieldType persistenceFieldType, Collection values) {
                jira.storeValue(field, issueId, values.isEmpty() ? null : values.iterator().next());
            }
        });
        jira.register(GenericConfigManager.class, new GenericConfigManager() {
        });
        // Every field counts as visible on every issue, with no field configuration hiding as in
        // Jira.
        jira.register(FieldVisibilityManager.class, (fieldId, issue) -> true);
        jira.register(CustomFieldManager.class, new CustomFieldManager() {
            public CustomField getCustomFieldObject(String id) {
                return id == null ? null : jira.customFields.get(id);
            }

            public List<CustomField> getCustomFieldObjects() {
                return new ArrayList<CustomField>(jira.customFields.values());
            }

            public CustomFieldType getCustomFieldType(String key) {
                return jira.customFieldTypes.get(key);
            }

            public CustomFieldSearcher getCustomFieldSearcher(String key) {
                return jira.newSearcher(key);
            }

            public CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
                                                 CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts, List<IssueType> issueTypes) {
                // The description, contexts and issue types are ignored, and the field is simply
                // added under a new id.
                return jira.addCustomField(jira.nextId(), fieldName, fieldType, customFieldSearcher);
            }
        });
        final Map<String, String> translations = new HashMap<String, String>();
        jira.register(TranslationManager.class, new TranslationManager() {
            public void setCustomFieldTranslation(CustomField customField, Locale locale, String translatedName, String translatedDesc) {
                translations.put(customField.getId() + "|" + locale, translatedName + "|" + translatedDesc);
            }

            public String getCustomFieldNameTranslation(CustomField customField, Locale locale) {
                String translation = translations.get(customField.getId() + "|" + locale);
                return translation == null ? customField.getName() : translation.split("\\|")[0];
            }
        });
        final Map<String, ManagedConfigurationItem> managedItems = new HashMap<String, ManagedConfigurationItem>();
        jira.register(ManagedConfigurationItemService.class, new ManagedConfigurationItemService() {
            public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
                ManagedConfigurationItem item = managedItems.get(customField.getId());
                return item != null ? item : new ManagedConfigurationItem(customField.getId(), false, ConfigurationItemAccessLevel.ADMIN);
            }

            public ServiceOutcome<ManagedConfigurationItem> updateManagedConfigurationItem(ManagedConfigurationItem item) {
                managedItems.put(item.getItemId(), item);
                return ServiceOutcomeImpl.ok(item);
            }
        });
        jira.register(AttachmentManager.class, issue -> {
            List<Attachment> list = jira.attachments.get(issue.getId());
            return list == null ? new ArrayList<Attachment>() : list;
        });
        jira.register(CommentManager.class, (issue, user) -> {
            List<Comment> visible = new ArrayList<Comment>();
            List<Model.CommentImpl> all = jira.comments.get(issue.getId());
            for (Model.CommentImpl comment : all == null ? new ArrayList<Model.CommentImpl>() : all) {
                // A role-restricted comment is shown only to the project's admins, whichever role
                // it names, where Jira shows it to members of that role.
                if (comment.roleLevel == null || (user != null && jira.projects.get(issue.getProjectId()).admins.contains(user.getName()))) {
                    visible.add(comment);
                }
            }
            return visible;
        });
        jira.register(AvatarService.class, (remoteUser, avatarUser, size) -> URI.create(jira.applicationProperties.get("jira.baseurl")
                + "/secure/useravatar?size=" + size.name().toLowerCase() + (avatarUser == null ? "" : "&ownerId=" + avatarUser.getName())));
        jira.register(IssueSecurityLevelManager.class, new IssueSecurityLevelManager() {
            public IssueSecurityLevel getSecurityLevel(Long id) {
                return jira.securityLevels.get(id);
            }

            public Collection<IssueSecurityLevel> getAllIssueSecurityLevels() {
                return new ArrayList<IssueSecurityLevel>(jira.securityLevels.values());
            }
        });
        // The renderer type is ignored. Every field gets this small wiki subset (escaping, *bold*,
        // _emphasis_ and line breaks) rather than Jira's full wiki or plain-text renderer.
        jira.register(RendererManager.class, type -> (JiraRendererPlugin) (value, context) -> value == null ? "" : "<p>"
                + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replaceAll("\\*([^*\\n]+)\\*", "<b>$1</b>").replaceAll("(?<![\\w])_([^_\\n]+)_(?![\\w])", "<em>$1</em>")
                .replace("\n", "<br/>") + "</p>");
        jira.register(PermissionManager.class, new PermissionManager() {
            public boolean hasPermission(int permissionsId, Project project, ApplicationUser user) {
                if (user == null || project == null) {
                    return false;
                }
                Model.ProjectImpl impl = jira.projects.get(project.getId());
                // The permission id only separates project admin from the rest. Admins hold every
                // permission and members every other one, with no permission scheme as in Jira,
                // and a null user is always refused.
                return impl.admins.contains(user.getName()) || (permissionsId != Permissions.PROJECT_ADMIN && impl.members.contains(user.getName()));
            }

            public boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user) {
                return hasPermission(permissionsId, issue.getProjectObject(), user);
            }
        });
        // The permission key is ignored, so system admins hold every global permission and other
        // users none.
        jira.register(GlobalPermissionManager.class, (key, user) -> user != null && jira.users.get(user.getName()).isSystemAdmin());
        jira.register(IssueService.class, new IssueServiceImpl(jira));
        jira.register(ManagedCustomFieldsService.class, new ManagedCustomFieldsService() {
            public ServiceOutcome<CustomField> getEpicLinkCustomField() {
                return ServiceOutcomeImpl.ok(firstField("com.pyxis.greenhopper.jira:gh-epic-link", null));
            }

            public ServiceOutcome<CustomField> getStoryPointsCustomField() {
                return ServiceOutcomeImpl.ok(firstField(null, "Story Points"));
            }

            private CustomField firstField(String typeKey, String name) {
                for (CustomField field : jira.customFields.values()) {
                    if (field.getCustomFieldType().getKey().equals(typeKey) || field.getName().equals(name)) {
                        return field;
                    }
                }
                return null;
            }
        });
        jira.register(ManagedIssueTypesService.class, () -> ServiceOutcomeImpl.ok(jira.getEpicIssueType()));
        jira.register(PluginSettingsFactory.class, new PluginSettingsFactory() {
            public PluginSettings createSettingsForKey(String key) {
                Map<String, Object> values = jira.pluginSettings.get(key);
                if (values == null) {
                    values = new HashMap<String, Object>();
                    jira.pluginSettings.put(key, values);
                }
                final Map<String, Object> settings = values;
                return settingKey -> settings.get(settingKey);
            }

            public PluginSettings createGlobalSettings() {
                return createSettingsForKey("global");
            }
        });
        jira.register(PluginLicenseManager.class, new PluginLicenseManager() {
            public Option<PluginLicense> getLicense() {
                // Always reports that no license is installed.
                return Option.none();
            }

            public String getPluginKey() {
                return PluginLoader.pluginKey;
            }
        });
        jira.register(ProjectPropertyHelper.class, new ProjectPropertyHelper());
        jira.register(com.atlassian.sal.api.user.UserManager.class, new com.atlassian.sal.api.user.UserManager() {
            public String getRemoteUsername(HttpServletRequest request) {
                ApplicationUser user = jira.getLoggedInUser();
                return user == null ? null : user.getName();
            }

            public boolean isSystemAdmin(String username) {
                Model.User user = jira.getUser(username);
                return user != null && user.isSystemAdmin();
            }
        });
        jira.register(LoginUriProvider.class, returnUri -> URI.create("/login.jsp?os_destination=" + encode(returnUri.toString())));
        jira.register(WebSudoManager.class, new WebSudoManager() {
            public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
                // WebSudo here is granted only by an os_websudo=true request parameter, not by
                // Jira's timed administrator session.
                if (!"true".equals(request.getParameter("os_websudo"))) {
                    throw new WebSudoSessionException("No WebSudo session");
                }
            }

            public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
                try {
                    String destination = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
                    response.sendRedirect("/secure/admin/WebSudoAuthenticate.jspa?webSudoDestination=" + encode(destination));
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        });
        EntityProperties.register(jira);
        Search.register(jira);
        jira.register(com.atlassian.activeobjects.external.ActiveObjects.class, new ActiveObjectsImpl());
        jira.register(com.atlassian.templaterenderer.TemplateRenderer.class, new Templates());
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Jira's own custom field types that the data file may name. */
    static CustomFieldType builtInType(Jira jira, String key) {
        CustomFieldValuePersister persister = jira.getComponent(CustomFieldValuePersister.class);
        GenericConfigManager configManager = jira.getComponent(GenericConfigManager.class);
        CustomFieldType type;
        if (key.endsWith(":float")) {
            type = new NumberCFType(persister, jira.getComponent(DoubleConverter.class), configManager);
        } else if (key.endsWith(":gh-epic-link")) {
            type = new ReferenceType(persister, configManager, value -> jira.getIssue(value));
        } else if (key.endsWith(":userpicker")) {
            type = new ReferenceType(persister, configManager, jira::getUser);
        } else {
            type = new GenericTextCFType(persister, configManager);
        }
        type.init(new CustomFieldTypeModuleDescriptor(key, null));
        jira.customFieldTypes.put(key, type);
        return type;
    }

    /** A field that stores a key or name and gives the issue or user it names. */
    static class ReferenceType extends AbstractSingleFieldType<Object> {
        private final java.util.function.Function<String, Object> resolver;

        ReferenceType(CustomFieldValuePersister persister, GenericConfigManager configManager, java.util.function.Function<String, Object> resolver) {
            super(persister, configManager);
            this.resolver = resolver;
        }

        protected PersistenceFieldType getDatabaseType() {
            return PersistenceFieldType.TYPE_LIMITED_TEXT;
        }

        public Object getValueFromIssue(CustomField field, Issue issue) {
            Object stored = super.getValueFromIssue(field, issue);
            return stored == null ? null : resolver.apply(stored.toString());
        }

        public Object getSingularObjectFromString(String string) throws FieldValidationException {
            if (resolver.apply(string) == null) {
                throw new FieldValidationException("'" + string + "' does not exist.");
            }
            return string;
        }
    }

    /** Jira's IssueService: each custom field value goes through its type's validation, then is stored by the type. */
    static class IssueServiceImpl implements IssueService {
        private final Jira jira;

        IssueServiceImpl(Jira jira) {
            this.jira = jira;
        }

        public IssueInputParameters newIssueInputParameters() {
            final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
            return new IssueInputParameters() {
                public IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values) {
                    parameters.put(fullCustomFieldKey, values == null ? new String[]{null} : values);
                    return this;
                }

                public Map<String, String[]> getActionParameters() {
                    return parameters;
                }
            };
        }

        public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters) {
            IssueImpl issue = jira.issues.get(issueId);
            ErrorCollection errors = new SimpleErrorCollection();
            // like Jira, only users with the edit issues permission (legacy id 12) may edit
            if (!jira.getComponent(PermissionManager.class).hasPermission(12, issue, user)) {
                errors.addErrorMessage("You do not have permission to edit issues in this project.");
                return new UpdateValidationResult(issue, errors);
            }
            for (Map.Entry<String, String[]> parameter : issueInputParameters.getActionParameters().entrySet()) {
                final CustomField field = jira.customFields.get(parameter.getKey());
                if (field == null) {
                    errors.addError(parameter.getKey(), "Field '" + parameter.getKey() + "' cannot be set.");
                    continue;
                }
                Map<String, Collection<String>> params = new LinkedHashMap<String, Collection<String>>();
                params.put(null, Arrays.asList(parameter.getValue()));
                params.put("com.atlassian.jira.internal.issue_id", Collections.singletonList(issue.id.toString()));
                params.put("com.atlassian.jira.internal.project_id", Collections.singletonList(issue.getProjectId().toString()));
                CustomFieldParamsImpl fieldParams = new CustomFieldParamsImpl(field, params);
                FieldConfig config = () -> field;
                ErrorCollection fieldErrors = new SimpleErrorCollection();
                field.getCustomFieldType().validateFromParams(fieldParams, fieldErrors, config);
                if (!fieldErrors.hasAnyErrors()) {
                    try {
                        issue.setCustomFieldValue(field, field.getCustomFieldType().getValueFromCustomFieldParams(fieldParams));
                    } catch (FieldValidationException exception) {
                        fieldErrors.addError(field.getId(), exception.getMessage());
                    }
                }
                errors.getErrors().putAll(fieldErrors.getErrors());
            }
            if (errors.hasAnyErrors()) {
                issue.modifiedValues.clear();
            }
            return new UpdateValidationResult(issue, errors);
        }

        public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
            if (updateValidationResult.isValid()) {
                jira.getComponent(IssueManager.class).updateIssue(user, updateValidationResult.getIssue(), EventDispatchOption.ISSUE_UPDATED, false);
            }
            return new IssueResult(updateValidationResult.getIssue(), updateValidationResult.getErrorCollection());
        }
    }
}
