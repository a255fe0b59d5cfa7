-- Row auditing for PostgreSQL. Safe to run again. Function bodies are single-quoted strings,
-- because the script is split on semicolons outside of quotes.

create table if not exists public.audit_log (
    id bigserial primary key,
    table_name text not null,
    operation text not null,
    user_id text,
    username text,
    user_ip text,
    old_row jsonb,
    new_row jsonb,
    changed_at timestamptz not null default now()
);

-- The user settings are the ones JpaAuditTransactionManager sets; an unset one reads as null.
create or replace function public.audit_log_trigger() returns trigger language plpgsql as '
begin
    insert into public.audit_log (table_name, operation, user_id, username, user_ip, old_row, new_row)
    values (TG_TABLE_SCHEMA || ''.'' || TG_TABLE_NAME, TG_OP,
            nullif(current_setting(''transaction.user_id'', true), ''''),
            nullif(current_setting(''transaction.username'', true), ''''),
            nullif(current_setting(''transaction.user_ip'', true), ''''),
            case when TG_OP <> ''INSERT'' then to_jsonb(OLD) end,
            case when TG_OP <> ''DELETE'' then to_jsonb(NEW) end);
    return null;
end';

-- Takes a table name, optionally schema-qualified; an unknown table raises an error.
create or replace procedure public.add_audit_log(table_name text) language plpgsql as '
declare
    target regclass := table_name::regclass;
begin
    execute format(''drop trigger if exists audit_log_trigger on %s'', target);
    execute format(''create trigger audit_log_trigger after insert or update or delete on %s
        for each row execute function public.audit_log_trigger()'', target);
end';
