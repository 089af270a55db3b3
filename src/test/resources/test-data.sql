create table demo_customer (id bigint primary key, number varchar(50), name varchar(100));
insert into demo_customer values (1, 'C001', 'Acme'), (2, 'C002', 'Globex'), (3, 'C003', 'Initech');
create table demo_supplier (id bigint primary key, number varchar(50), name varchar(100));
insert into demo_supplier values (1, 'S001', 'Umbrella'), (2, 'S002', 'Hooli');
create table demo_tag (id bigint primary key, number varchar(50), name varchar(100));
insert into demo_tag values (1, 'T1', 'red'), (2, 'T2', 'blue');
create table demo_order (id bigint primary key, billno varchar(50), amount decimal(18, 2), bizdate date,
    customer bigint, colors varchar(100));
insert into demo_order values (1, 'SO-1', 100.00, '2026-01-05', 1, 'a,b'), (2, 'SO-2', 250.50, '2026-02-10', 2, 'b'),
    (3, 'SO-3', 75.25, '2026-02-11', 1, 'c');
create table demo_order_entry (id bigint primary key, fid bigint, product varchar(50), qty decimal(18, 2));
insert into demo_order_entry values (11, 1, 'P1', 2), (12, 1, 'P2', 3), (21, 2, 'P1', 1), (31, 3, 'P3', 5);
create table demo_order_tags (fid bigint, fbasedataid bigint);
insert into demo_order_tags values (1, 1), (1, 2), (2, 2);
insert into bos_entityobject values (1, 'rpt_limited', 'limited report');
insert into bos_report_limit_config values (1, 1, 'RPT_LIMITED_SCENE');
insert into bos_assistantdata_detail values (7, 'AD7', 'Large'), (8, 'AD8', 'Small');
create table t_flex_txt (fid bigint, fflexfield varchar(50), fvalue varchar(100));
insert into t_flex_txt values (101, 'f0001', 'North'), (102, 'f0001', 'South'), (101, 'f0002', '12.5'),
    (102, 'f0002', '3');
create table t_flex_bd (fid bigint, fflexfield varchar(50), fvalue bigint);
insert into t_flex_bd values (101, 'f0003', 2), (102, 'f0003', 3), (101, 'f0004', 8), (102, 'f0004', 7);
