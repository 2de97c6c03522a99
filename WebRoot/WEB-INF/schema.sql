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

-- 区域（三级编码：code_area3 顶级，code_area2 二级，code 为本区域）与职员
create table code_area (
  code varchar(20) primary key,
  name varchar(100),
  area_level long,
  code_area2 varchar(20),
  code_area3 varchar(20),
  phone varchar(100),
  email varchar(200)
);
create table dm_oper (
  id_oper varchar(20) primary key,
  name_oper varchar(50),
  code_area varchar(20),
  passwd varchar(100),
  phone varchar(100),
  email varchar(200),
  ids_role varchar(100),
  id_valid varchar(2)
);

-- 客户与联系人
create table cust (
  cust_id varchar(20) primary key,
  contact varchar(50), unit varchar(200), ext1 varchar(50),
  phone1 varchar(30), phone2 varchar(30), phone3 varchar(30), phone4 varchar(30), phone5 varchar(30),
  fax varchar(30), email varchar(200), addr varchar(255), postcode varchar(10), reg_date varchar(10),
  id_area varchar(20), code_area varchar(20), code_area2 varchar(20), code_area3 varchar(20),
  id_location varchar(20), code_location2 varchar(20), code_location3 varchar(20),
  code_business varchar(20), code_invoice varchar(20), code_val varchar(20), code_src varchar(20), code_industry2 varchar(20),
  code_cust_ctg varchar(20), code_cust_ctg2 varchar(20), code_cust_ctg3 varchar(20),
  memo memo, memo1 memo, memo2 memo, memo3 memo,
  d1 double, score double,
  acct_bank varchar(100), acct_name varchar(100), acct_no varchar(50), date_birth varchar(10),
  s1_8 varchar(8), s2_8 varchar(8), s3_16 varchar(16), s4_16 varchar(16), s5_24 varchar(24), s6_24 varchar(24), s7_50 varchar(50),
  id_oper varchar(20), id_valid varchar(2)
);
create table cust_detl (
  id_cust_detl varchar(20) primary key,
  cust_id varchar(20), contact varchar(50), id_sex varchar(2), phone1 varchar(30), phone2 varchar(30),
  posit varchar(50), id_man varchar(2), age long, id_educ varchar(2), height long, weight long, memo varchar(255)
);

-- 区域消息队列
create table mq (
  id_mq varchar(20) primary key,
  id_valid varchar(2), if_proc varchar(2), id_area varchar(20), id_msg varchar(50), id_msg_type varchar(20),
  id_area_creator varchar(20), dt_create varchar(10), tm_create varchar(8), title varchar(200), memo memo
);

-- 基础服务：来电日志、电话归属地（号段与地区，v4 旧地区表）、回呼请求与黑名单、传真
create table cust_call (
  ser_no long primary key, s1_16 varchar(16), ch varchar(10), direction varchar(2), voice_type varchar(2),
  phone_cust varchar(30), call_date varchar(10), start_time varchar(8), end_time varchar(8), id_oper varchar(20),
  filename varchar(200), cust_id varchar(20), code_reason varchar(20), memo varchar(255)
);
create table dm_location (
  id_location long primary key, code_location varchar(10), name_location varchar(50),
  name_location2 varchar(50), name_location3 varchar(50)
);
create table dm_phone_loc (prefix varchar(12) primary key, location varchar(50), id_location long);
create table dm_location4 (id_location varchar(20) primary key, name_location varchar(50));
create view v_cust_location4 as
  select c.cust_id, c.contact, c.unit, c.id_location, l.name_location from cust c left join dm_location4 l on c.id_location = l.id_location;
create table cb_black (phone varchar(30) primary key, memo varchar(100));
create table uncall (
  id_uncall long primary key, phone_cust varchar(30), call_date varchar(10), call_time varchar(8),
  if_callback varchar(2), id_timetype varchar(2), memo varchar(255)
);
create table fax_out (
  id_msg long primary key, date_schedule varchar(10), time_schedule varchar(8), receiver varchar(255), title varchar(200),
  retry_cnt varchar(4), id_area varchar(20), id_oper varchar(20), speed varchar(10), start_page varchar(8), end_page varchar(8),
  file0 varchar(100), faxtype varchar(10), msg_state varchar(10), id_result varchar(10), in_use varchar(2), memo varchar(255),
  dt_create varchar(10), tm_create varchar(8)
);
create table fax_in (
  id_fax long primary key, sender varchar(50), getid varchar(50), file0 varchar(100), in_use varchar(2),
  dt_create varchar(10), tm_create varchar(8)
);
