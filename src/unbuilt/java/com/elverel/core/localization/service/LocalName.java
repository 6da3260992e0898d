package com.elverel.core.localization.service;

import java.util.Locale;

/**
 * This represents the names of the default system objects in all supported languages
 */
enum LocalName {

    /**
     * Project Default name in en_US language
     */
    DEFAULT_PROJECT_EN_US(LocaleUtils.EN_US, "default", "Project", "Default"),

    /**
     * Project Default description in en_US language
     */
    DEFAULT_PROJECT_DESCR_EN_US(LocaleUtils.EN_US, "The default project that was automatically created by Tableau.", "ProjectDescription", "The default project that was automatically created by Tableau."),

    /**
     * Project Samples name in en_US language
     */
    SAMPLES_PROJECT_EN_US(LocaleUtils.EN_US, "Tableau Samples", "Project", "Tableau Samples"),

    /**
     * Project Samples description in en_US language
     */
    SAMPLES_PROJECT_DESCR_EN_US(LocaleUtils.EN_US, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "A set of sample workbooks provided by Tableau Software."),

    /**
     * All users group name in en_US language
     */
    ALL_USERS_GROUP_EN_US(LocaleUtils.EN_US, "All Users", "Group", "All Users"),

    /**
     * Guest user name in en_US language
     */
    GUEST_EN(LocaleUtils.EN_US, "guest", "SystemUser", "Guest"),

    /**
     * Project Default name in en_GB language
     */
    DEFAULT_PROJECT_EN_GB(LocaleUtils.EN_GB, "default", "Project", "Default"),

    /**
     * Project Default description in en_GB language
     */
    DEFAULT_PROJECT_DESCR_EN_GB(LocaleUtils.EN_GB, "The default project that was automatically created by Tableau.", "ProjectDescription", "The default project that was automatically created by Tableau."),

    /**
     * Project Samples name in en_GB language
     */
    SAMPLES_PROJECT_EN_GB(LocaleUtils.EN_GB, "Tableau Samples", "Project", "Tableau Samples"),

    /**
     * Project Samples description in en_GB language
     */
    SAMPLES_PROJECT_DESCR_EN_GB(LocaleUtils.EN_GB, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "A set of sample workbooks provided by Tableau Software."),

    /**
     * All users group name in en_GB language
     */
    ALL_USERS_GROUP_EN_GB(LocaleUtils.EN_GB, "All Users", "Group", "All Users"),

    /**
     * Guest user name in en_GB language
     */
    GUEST_EN_GB(LocaleUtils.EN_GB, "guest", "SystemUser", "Guest"),

    /**
     * Default site name in de_DE language
     */
    DEFAULT_SITE_DE_DE(LocaleUtils.DE_DE, "Default", "Site", "Standard"),

    /**
     * Project Default name in de_DE language
     */
    DEFAULT_PROJECT_DE_DE(LocaleUtils.DE_DE, "default", "Project", "Standard"),

    /**
     * Project Default description in de_DE language
     */
    DEFAULT_PROJECT_DESCR_DE_DE(LocaleUtils.DE_DE, "The default project that was automatically created by Tableau.", "ProjectDescription", "Das Standardprojekt, das von Tableau automatisch erstellt wurde."),

    /**
     * Project Samples name in de_DE language
     */
    SAMPLES_PROJECT_DE_DE(LocaleUtils.DE_DE, "Tableau Samples", "Project", "Tableau Beispiele"),

    /**
     * Project Samples description in de_DE language
     */
    SAMPLES_PROJECT_DESCR_DE_DE(LocaleUtils.DE_DE, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Ein Satz Beispielarbeitsmappen, die von Tableau Software bereitgestellt werden."),

    /**
     * All users group name in de_DE language
     */
    ALL_USERS_GROUP_DE_DE(LocaleUtils.DE_DE, "All Users", "Group", "Alle Benutzer"),

    /**
     * Guest user name in de_DE language
     */
    GUEST_DE_DE(LocaleUtils.DE_DE, "guest", "SystemUser", "Gast"),

    /**
     * Default site name in fr_FR language
     */
    DEFAULT_SITE_FR_FR(LocaleUtils.FR_FR, "Default", "Site", "Par défaut"),

    /**
     * Project Default name in fr_FR language
     */
    DEFAULT_PROJECT_FR_FR(LocaleUtils.FR_FR, "default", "Project", "Par défaut"),

    /**
     * Project Default description in fr_FR language
     */
    DEFAULT_PROJECT_DESCR_FR_FR(LocaleUtils.FR_FR, "The default project that was automatically created by Tableau.", "ProjectDescription", "Le projet par défaut créé automatiquement par Tableau."),

    /**
     * Project Samples name in fr_FR language
     */
    SAMPLES_PROJECT_FR_FR(LocaleUtils.FR_FR, "Tableau Samples", "Project", "Exemples de Tableau"),

    /**
     * Project Samples description in fr_FR language
     */
    SAMPLES_PROJECT_DESCR_FR_FR(LocaleUtils.FR_FR, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Un ensemble d'exemples de classeurs fournis par Tableau Software."),

    /**
     * All users group name in fr_FR language
     */
    ALL_USERS_GROUP_FR_FR(LocaleUtils.FR_FR, "All Users", "Group", "Tous les utilisateurs"),

    /**
     * Guest user name in fr_FR language
     */
    GUEST_FR_FR(LocaleUtils.FR_FR, "guest", "SystemUser", "Invité"),

    /**
     * Default site name in es_ES language
     */
    DEFAULT_SITE_ES_ES(LocaleUtils.ES_ES, "Default", "Site", "Predeterminado"),

    /**
     * Project Default name in es_ES language
     */
    DEFAUTL_PROJECT_ES_ES(LocaleUtils.ES_ES, "default", "Project", "Predeterminado"),

    /**
     * Project Default description in es_ES language
     */
    DEFAULT_PROJECT_DESCR_ES_ES(LocaleUtils.ES_ES, "The default project that was automatically created by Tableau.", "ProjectDescription", "El proyecto predeterminado que se creó automáticamente con Tableau."),

    /**
     * Project Samples name in es_ES language
     */
    SAMPLES_PROJECT_ES_ES(LocaleUtils.ES_ES, "Tableau Samples", "Project", "Muestras de Tableau"),

    /**
     * Project Samples description in es_ES language
     */
    SAMPLES_PROJECT_DESCR_ES_ES(LocaleUtils.ES_ES, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Un conjunto de libros de trabajo de muestra proporcionados por Tableau Software."),

    /**
     * All users group name in es_ES language
     */
    ALL_USERS_GROUP_ES_ES(LocaleUtils.ES_ES, "All Users", "Group", "Todos los usuarios"),

    /**
     * Guest user name in es_ES language
     */
    GUEST_ES_ES(LocaleUtils.ES_ES, "guest", "SystemUser", "Invitado"),

    /**
     * Default site name in pt_BR language
     */
    DEFAULT_SITE_PT_BR(LocaleUtils.PT_BR, "Default", "Site", "Padrão"),

    /**
     * Project Default name in pt_BR language
     */
    DEFAULT_PROJECT_PT_BR(LocaleUtils.PT_BR, "default", "Project", "Padrão"),

    /**
     * Project Default description in pt_BR language
     */
    DEFAULT_PROJECT_DESCR_PT_BR(LocaleUtils.PT_BR, "The default project that was automatically created by Tableau.", "ProjectDescription", "O projeto padrão que foi criado automaticamente pelo Tableau."),

    /**
     * Project Samples name in pt_BR language
     */
    SAMPLES_PROJECT_PT_BR(LocaleUtils.PT_BR, "Tableau Samples", "Project", "Exemplos do Tableau"),

    /**
     * Project Samples description in pt_BR language
     */
    SAMPLES_PROJECT_DESCR_PT_BR(LocaleUtils.PT_BR, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Um conjunto de pastas de trabalho de exemplo fornecido pelo Tableau Software."),

    /**
     * All users group name in pt_BR language
     */
    ALL_USERS_GROUP_PT_BR(LocaleUtils.PT_BR, "All Users", "Group", "Todos os usuários"),

    /**
     * Guest user name in pt_BR language
     */
    GUEST_PT_BR(LocaleUtils.PT_BR, "guest", "SystemUser", "Convidado"),

    /**
     * Project Default name in it_IT language
     */
    DEFAULT_PROJECT_IT_IT(LocaleUtils.IT_IT, "default", "Project", "Predefinito"),

    /**
     * Project Default description in it_IT language
     */
    DEFAULT_PROJECT_DESCR_IT_IT(LocaleUtils.IT_IT, "The default project that was automatically created by Tableau.", "ProjectDescription", "Il progetto predefinito \u00e8 stato creato automaticamente da Tableau."),

    /**
     * Project Samples name in it_IT language
     */
    SAMPLES_PROJECT_IT_IT(LocaleUtils.IT_IT, "Tableau Samples", "Project", "Campioni Tableau"),

    /**
     * Project Samples description in it_IT language
     */
    SAMPLES_PROJECT_DESCR_IT_IT(LocaleUtils.IT_IT, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Un insieme di cartelle di lavoro campione fornite da Tableau Software."),

    /**
     * All users group name in it_IT language
     */
    ALL_USERS_GROUP_IT_IT(LocaleUtils.IT_IT, "All Users", "Group", "Tutti gli utenti"),

    /**
     * Guest user name in it_IT language
     */
    GUEST_IT_IT(LocaleUtils.IT_IT, "guest", "SystemUser", "Guest"),

    /**
     * Default site name in ja_JP language
     */
    DEFAULT_SITE_JA_JP(LocaleUtils.JA_JP, "Default", "Site", "既定"),

    /**
     * Project Default name in ja_JP language
     */
    DEFAULT_PROJECT_JA_JP(LocaleUtils.JA_JP, "default", "Project", "既定"),

    /**
     * Project Default description in ja_JP language
     */
    DEFAULT_PROJECT_DESCR_JA_JP(LocaleUtils.JA_JP, "The default project that was automatically created by Tableau.", "ProjectDescription", "Tableau が自動作成した既定のプロジェクトです。"),

    /**
     * Project Samples name in ja_JP language
     */
    SAMPLES_PROJECT_JA_JP(LocaleUtils.JA_JP, "Tableau Samples", "Project", "Tableau サンプル"),

    /**
     * Project Samples description in ja_JP language
     */
    SAMPLES_PROJECT_DESCR_JA_JP(LocaleUtils.JA_JP, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Tableau Software が生成したサンプル ワークブックです。"),

    /**
     * All users group name in ja_JP language
     */
    ALL_USERS_GROUP_JA_JP(LocaleUtils.JA_JP, "All Users", "Group", "すべてのユーザー"),

    /**
     * Guest user name in ja_JP language
     */
    GUEST_JA_JP(LocaleUtils.JA_JP, "guest", "SystemUser", "ゲスト"),

    /**
     * Default site name in zh_CN language
     */
    DEFAULT_SITE_ZH_CN(LocaleUtils.ZH_CN, "Default", "Site", "默认值"),

    /**
     * Project Default name in zh_CN language
     */
    DEFAULT_PROJECT_ZH_CN(LocaleUtils.ZH_CN, "default", "Project", "默认值"),

    /**
     * Project Default description in zh_CN language
     */
    DEFAULT_PROJECT_DESCR_ZH_CN(LocaleUtils.ZH_CN, "The default project that was automatically created by Tableau.", "ProjectDescription", "由 Tableau 自动创建的默认项目。"),

    /**
     * Project Samples name in zh_CN language
     */
    SAMPLES_PROJECT_ZH_CN(LocaleUtils.ZH_CN, "Tableau Samples", "Project", "Tableau 示例"),

    /**
     * Project Samples description in zh_CN language
     */
    SAMPLES_PROJECT_DESCR_ZH_CN(LocaleUtils.ZH_CN, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "由 Tableau Software 提供的一组示例工作簿。"),

    /**
     * All users group name in zh_CN language
     */
    ALL_USERS_GROUP_ZH_CN(LocaleUtils.ZH_CN, "All Users", "Group", "所有用户"),

    /**
     * Guest user name in zh_CN language
     */
    GUEST_ZH_CN(LocaleUtils.ZH_CN, "guest", "SystemUser", "来宾"),

    /**
     * Project Default name in zh_TW language
     */
    DEFAULT_PROJECT_ZH_TW(LocaleUtils.ZH_TW, "default", "Project", "預設值"),

    /**
     * Project Default description in zh_TW language
     */
    DEFAULT_PROJECT_DESCR_ZH_TW(LocaleUtils.ZH_TW, "The default project that was automatically created by Tableau.", "ProjectDescription", "由 Tableau 自動建立的預設項目。"),

    /**
     * Project Samples name in zh_TW language
     */
    SAMPLES_PROJECT_ZH_TW(LocaleUtils.ZH_TW, "Tableau Samples", "Project", "Tableau 樣本"),

    /**
     * Project Samples description in zh_TW language
     */
    SAMPLES_PROJECT_DESCR_ZH_TW(LocaleUtils.ZH_TW, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "由 Tableau Software 提供的一組樣本活頁簿。"),

    /**
     * All users group name in zh_TW language
     */
    ALL_USERS_GROUP_ZH_TW(LocaleUtils.ZH_TW, "All Users", "Group", "所有使用者"),

    /**
     * Guest user name in zh_TW language
     */
    GUEST_ZH_TW(LocaleUtils.ZH_TW, "guest", "SystemUser", "來賓"),

    /**
     * Default site name in ko language
     */
    DEFAULT_SITE_KO_KR(LocaleUtils.KO_KR, "Default", "Site", "기본"),

    /**
     * Project Default name in ko language
     */
    DEFAULT_PROJECT_KO_KR(LocaleUtils.KO_KR, "default", "Project", "기본"),

    /**
     * Project Default description in ko language
     */
    DEFAULT_PROJECT_DESCR_KO_KR(LocaleUtils.KO_KR, "The default project that was automatically created by Tableau.", "ProjectDescription", "Tableau에서 자동으로 만든 기본 프로젝트입니다."),

    /**
     * Project Samples name in ko language
     */
    SAMPLES_PROJECT_KO_KR(LocaleUtils.KO_KR, "Tableau Samples", "Project", "Tableau 샘플"),

    /**
     * Project Samples description in ko language
     */
    SAMPLES_PROJECT_DESCRIPTION_KO_KR(LocaleUtils.KO_KR, "A set of sample workbooks provided by Tableau Software.", "ProjectDescription", "Tableau Software에서 제공한 샘플 통합 문서 집합입니다."),

    /**
     * All users group name in ko language
     */
    ALL_USERS_GROUP_KO_KR(LocaleUtils.KO_KR, "All Users", "Group", "모든 사용자"),

    /**
     * Guest user name in ko language
     */
    GUEST_KO_KR(LocaleUtils.KO_KR, "guest", "SystemUser", "게스트");

    /**
     * The Locale
     */
    public Locale locale;

    /**
     * The Object Name
     */
    public String objectName;

    /**
     * The Object Type
     */
    public String objectType;

    /**
     * The Localized Name
     */
    public String localName;

    /**
     * Constructs the Local Name enum from a value.
     * @param loc the Locale
     * @param objName the Object Name
     * @param objType the Object Type
     * @param localName the Localized Name
     */
    private LocalName(Locale loc, String objName, String objType, String localName) {
        // The locale is matched as a whole value. Locale.equals compares language, country and
        // variant, so a locale with only a language such as "en" or "de" equals none of these
        // entries. The FR_CA, ZH_HK, ZH_MO and ZH_SG locales in LocaleUtils have no entries here
        // at all. Site entries exist only for de_DE, fr_FR, es_ES, pt_BR, ja_JP, zh_CN and ko_KR.
        // The en_US, en_GB, it_IT and zh_TW locales have no Site entry, so a search for a Site
        // name in those locales finds nothing.
        this.locale = loc;
        // The object name is the key that stays the same in every locale. Within one locale each
        // pair of type and object name occurs exactly once. Comparing with String.equals is
        // case-sensitive, and the Project entries use "default" while the Site entries use
        // "Default". For ProjectDescription entries the key is the whole English sentence,
        // trailing period included. A change to that text must therefore be made in the entry for
        // every locale, or those locales stop matching.
        this.objectName = objName;
        // The type is what tells apart entries whose local names are the same. In de_DE both the
        // Site entry and the Project entry have the local name "Standard". In fr_FR, es_ES, pt_BR,
        // ja_JP, zh_CN and ko_KR the Site and Project entries also share one local name, so a
        // local name alone cannot identify the object. The types used are Project,
        // ProjectDescription, Group, SystemUser and Site.
        this.objectType = objType;
        // The local name can be the same as the English text. Both English locales reuse it for
        // every entry, and it_IT keeps "Guest" for the guest user. A local name that equals the
        // English one does not by itself mean that a translation is missing.
        this.localName = localName;
    }

}
