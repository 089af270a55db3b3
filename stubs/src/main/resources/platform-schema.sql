create table if not exists bos_entityobject (id bigint primary key, number varchar(100), name varchar(100));
create table if not exists bos_report_limit_config (id bigint primary key, entitynumber bigint, querylimit varchar(100));
create table if not exists bos_assistantdata_detail (id bigint primary key, number varchar(50), name varchar(100));
