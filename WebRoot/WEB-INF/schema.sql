-- 数据库结构（新建数据库时执行）。UCanAccess 的 integer 为 16 位，32 位整数用 long
create table kme (
  kme_id varchar(20) primary key,
  title varchar(200),
  content memo,
  code_kme_type varchar(20),
  keywords varchar(200),
  dt_create varchar(10),
  tm_create varchar(8),
  code_area_creator varchar(20),
  code_area_owner varchar(20),
  code_area_assignor varchar(20),
  id_kmestate varchar(20),
  date_deadline varchar(10),
  id_oper varchar(20),
  br_tms integer default 0,
  tm_last varchar(30),
  memo varchar(255)
);
