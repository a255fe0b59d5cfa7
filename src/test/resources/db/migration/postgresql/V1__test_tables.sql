create table item (id bigint primary key, name text);
create table json_document (id bigint primary key, content jsonb, point jsonb);
