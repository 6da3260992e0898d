-- Schema of the workgroup database (PostgreSQL). Apply with: psql -d workgroup -f config/workgroup.sql

-- Tells every node which row changed, so that its Hibernate cache drops the entity (CacheEvictor)
CREATE OR REPLACE FUNCTION notify_table_update() RETURNS trigger AS $$
BEGIN
    PERFORM pg_notify('table_update', json_build_object('table', TG_TABLE_NAME,
                      'id', CASE WHEN TG_OP = 'DELETE' THEN OLD.id ELSE NEW.id END)::text);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

-- Server-wide settings (GlobalSettingEntity); the entity allocates ids 50 at a time
CREATE SEQUENCE IF NOT EXISTS global_settings_id_seq INCREMENT BY 50;

CREATE TABLE IF NOT EXISTS global_settings (
    id            integer PRIMARY KEY DEFAULT nextval('global_settings_id_seq'),
    name          varchar(255) NOT NULL UNIQUE,
    setting_type  varchar(32) NOT NULL,
    friendly_name varchar(255),
    description   text,
    value         text,
    sort_num      integer,
    hidden        boolean NOT NULL DEFAULT false,
    default_value text,
    created_at    timestamp NOT NULL DEFAULT now(),
    updated_at    timestamp NOT NULL DEFAULT now()
);

INSERT INTO global_settings (name, setting_type, value, default_value) VALUES
    ('allow_scheduling', 'BOOLEAN', 'true', 'true'),
    ('embedded_credentials', 'BOOLEAN', 'true', 'true'),
    ('language_id', 'LANGUAGE', NULL, NULL),
    ('locale_id', 'LOCALE', NULL, NULL)
ON CONFLICT (name) DO NOTHING;

DROP TRIGGER IF EXISTS global_settings_table_update ON global_settings;
CREATE TRIGGER global_settings_table_update AFTER INSERT OR UPDATE OR DELETE ON global_settings
    FOR EACH ROW EXECUTE FUNCTION notify_table_update();

-- Languages and localized names (LanguagePref, LocalName); ids in lower case
CREATE TABLE IF NOT EXISTS language_prefs (
    language_id   varchar(16) PRIMARY KEY,
    locale_id     varchar(16),
    display_name  varchar(255) NOT NULL,
    display_order integer NOT NULL,
    help_link     varchar(255)
);

CREATE TABLE IF NOT EXISTS local_names (
    id          integer PRIMARY KEY,
    language_id varchar(16),
    obj_name    varchar(255),
    obj_type    varchar(64),
    name        varchar(255)
);

-- Asset keys (006_encryption): the register of keys and the current-key marker; ids are set by the caller
CREATE TABLE IF NOT EXISTS asset_key_meta_data (
    id             integer PRIMARY KEY,
    algorithm_name varchar(32) NOT NULL,
    salt           varchar(255),
    test_string    varchar(255) NOT NULL,
    created_at     timestamp,
    updated_at     timestamp
);

-- No foreign key: saving a key updates the marker before the key's row is flushed
CREATE TABLE IF NOT EXISTS asset_key_marker (
    id           integer PRIMARY KEY,
    asset_key_id integer,
    marker_name  varchar(255) NOT NULL UNIQUE,
    created_at   timestamp,
    updated_at   timestamp
);

INSERT INTO asset_key_marker (id, asset_key_id, marker_name) VALUES (1, NULL, 'current_key')
ON CONFLICT (id) DO NOTHING;

-- The tables of the larger server that hold encrypted values, as far as the in-use key query and the stand-in
-- content services (keychain re-encryption) read them; system_users also holds the user's language preference
CREATE TABLE IF NOT EXISTS system_users (id integer PRIMARY KEY, asset_key_id integer, keychain text,
                                         language_id varchar(16), locale_id varchar(16));
CREATE TABLE IF NOT EXISTS datasources (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS managed_keychains (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS workbooks (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS flows (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS external_service_connections (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS internal_credentials (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS published_connection_revisions (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS site_keychains (id integer PRIMARY KEY, asset_key_id integer, keychain text);
CREATE TABLE IF NOT EXISTS keychain_entries (id integer PRIMARY KEY, asset_key_id integer, keychain text);
