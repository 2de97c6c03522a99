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
  id_kmestatus varchar(20),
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

-- 工作流（知识任务、服务咨询、服务单、订单、采购单）：流程、状态、动作（下一状态、前状态、角色、通知设置）与任务明细
create table wrk (
  code_wrk varchar(20) primary key,
  name_wrk varchar(50)
);
create table wrk_state (
  id_state varchar(20) primary key,
  id_wrk varchar(20), code varchar(20), name varchar(50)
);
create table wrk_action (
  id_wrk_action varchar(20) primary key,
  code_wrk varchar(20), code_wrk_action varchar(20), name_wrk_action varchar(50),
  id_wrk_state varchar(20), ids_prestate varchar(100), ids_role varchar(100),
  sms_creator varchar(2), sms_owner varchar(2), sms_assignor varchar(2), sms2 varchar(200),
  mail_creator varchar(2), mail_owner varchar(2), mail_assignor varchar(2), mailto varchar(200),
  mq_creator varchar(2), mq_owner varchar(2), mq_assignor varchar(2), mqto varchar(200)
);
create table task_detail (
  id_task_detail varchar(20) primary key,
  id_task varchar(20), id_wrk varchar(20), id_prestate varchar(20), id_wrk_action varchar(20), id_wrk_state varchar(20),
  date_action varchar(10), time_action varchar(8), id_area varchar(20), id_oper varchar(20), memo memo,
  sms2 varchar(255), mail2 varchar(255), mq2 varchar(255)
);

-- 服务咨询
create table ques (
  qid varchar(20) primary key,
  cust_id varchar(20), contact varchar(50), phone varchar(30), unit varchar(200), addr varchar(255),
  dt_consult varchar(10), tm_consult varchar(8), code_ques_type varchar(20), title varchar(200), content memo, answer memo,
  id_area_creator varchar(20), id_area_owner varchar(20), id_area_assignor varchar(20), id_quesstatus varchar(20),
  date_deadline varchar(10), date_create varchar(10), time_create varchar(8), date_assign varchar(10), time_assign varchar(8),
  date_done varchar(10), time_done varchar(8), date_close varchar(10), time_close varchar(8), id_oper varchar(20), memo varchar(255)
);

-- 提醒、记事本、呼叫流水（002：提醒与客户）
create table pad (
  id_pad long primary key,
  id_area long, msg varchar(255)
);
create table rmd (
  id_rmd long primary key,
  id_cyc varchar(20), id_cyc_type long, cyc_value varchar(100),
  title varchar(200), memo memo, code_area_creator varchar(20), code_area_owner varchar(20), id_oper varchar(20),
  start_date varchar(10), start_time varchar(8), interval_sec long, from_date varchar(10), to_date varchar(10),
  if_sent long, last_date varchar(10), last_time varchar(8)
);
create table cust_call (
  ser_no long primary key,
  s1_16 varchar(16), ch varchar(10), direction varchar(10), voice_type varchar(10), phone_cust varchar(30),
  call_date varchar(10), start_time varchar(8), end_time varchar(8), id_oper varchar(20), filename varchar(200),
  cust_id varchar(20), contact varchar(50), code_reason varchar(20), memo varchar(255)
);

-- 销售：会员、订单、成本、商品、库存、采购
create table meb (
  id_meb varchar(20) primary key,
  cust_id varchar(20), id_valid varchar(2), passwd varchar(100),
  prepay double, bal double, scr double, scr_cur double,
  id_scr_mod varchar(2), scr_para double, scr_para_onsale double, dt_onsale_start varchar(10), dt_onsale_end varchar(10),
  dt_reg varchar(10), code_area varchar(20), id_oper varchar(20), memo varchar(255)
);
create table meb_fin_detl (
  id_mebfin_detl varchar(20) primary key,
  id_meb varchar(20), id_mebfin_type varchar(2), dt_fin varchar(10), tm_fin varchar(8),
  amt_cur double, scr_cur double, bal double, scr double, id_oper varchar(20), memo varchar(255)
);
create table ord (
  id_order varchar(20) primary key,
  cust_id varchar(20), ord_date varchar(10), contact_transport varchar(50), phone_transport varchar(30),
  addr_transport varchar(255), unit varchar(200), code_area varchar(20),
  amt_need double, amt_real double, amt_owe double, amt_cost double, d1 double,
  id_wrk_state varchar(20), code_area_creator varchar(20), code_area_owner varchar(20), code_area_assignor varchar(20),
  date_deadline varchar(10), date_create varchar(10), time_create varchar(8), date_assign varchar(10), time_assign varchar(8),
  date_done varchar(10), time_done varchar(8), date_close varchar(10), time_close varchar(8), id_oper varchar(20), memo varchar(255)
);
create table ord_detail (
  id_order_detail varchar(20) primary key,
  id_order varchar(20), id_goods varchar(20), name_goods varchar(100), price double, quantity double, per_deduct double,
  amt_total double, date_ord_detail varchar(10), time_ord_detail varchar(8),
  s1_8 varchar(8), s2_8 varchar(8), s3_16 varchar(16), s4_16 varchar(16), s5_16 varchar(16), s8_24 varchar(24), s9_36 varchar(36)
);
create table ord_fin_detl (
  id_ordfin_detl varchar(20) primary key,
  id_order varchar(20), dt_ordfin varchar(10), tm_ordfin varchar(8), code_pay_type varchar(2), amt_cur double,
  credt varchar(50), memo varchar(255)
);
create table ord_cost (
  id_cost varchar(20) primary key,
  id_order varchar(20), dt_cost varchar(10), tm_cost varchar(8), code_cost_type varchar(2), id_area varchar(20),
  cost_amt_cur double, memo_cost varchar(255)
);
create table goods (
  id_goods varchar(20) primary key,
  code_goods varchar(30), name_goods varchar(100), spec varchar(100), unit varchar(20), price double, memo varchar(255)
);
create table stk (
  id_goods varchar(20) primary key,
  qty double, dt_last varchar(10)
);
create table stk_inout (
  id_stkinout varchar(20) primary key,
  code_stkinottype varchar(2), code_wrk varchar(20), id_task varchar(20), id_goods varchar(20), quantity double,
  dt_stkinout varchar(10), tm_stkinout varchar(8), id_oper varchar(20)
);
create table puch (
  id_puch varchar(20) primary key,
  supplier varchar(200), puch_date varchar(10), code_area varchar(20), amt_total double,
  id_wrk_state varchar(20), code_area_creator varchar(20), code_area_owner varchar(20), code_area_assignor varchar(20),
  date_deadline varchar(10), date_create varchar(10), time_create varchar(8), date_assign varchar(10), time_assign varchar(8),
  date_done varchar(10), time_done varchar(8), date_close varchar(10), time_close varchar(8), id_oper varchar(20), memo varchar(255)
);
create table puch_detail (
  id_puch_detail varchar(20) primary key,
  id_puch varchar(20), id_goods varchar(20), name_goods varchar(100), price double, quantity double, amt_total double
);

-- 基础服务：电话归属地（号段与地区，v4 旧地区表）、回呼请求与黑名单、传真
create table dm_location (
  id_location long primary key, code_location varchar(10), name_location varchar(50),
  name_location2 varchar(50), name_location3 varchar(50)
);
create table dm_phone_loc (prefix varchar(12) primary key, location varchar(50), id_location long);
create table dm_location4 (id_location varchar(20) primary key, name_location varchar(50));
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

-- 维修单、维修明细、项目、服务人员与服务人员工时
create table matn (
  id_matn varchar(20) primary key,
  cust_id varchar(20), contact varchar(50), phone varchar(30), unit varchar(200), addr varchar(255),
  id_proj varchar(20), id_soper varchar(20) default '1000', date_matn varchar(10), memo memo,
  amt_need double, amt_real double default 0, amt_owe double,
  id_wrk_state varchar(20), code_area_creator varchar(20),
  code_area_owner varchar(20), code_area_assignor varchar(20),
  date_create varchar(10), time_create varchar(8), date_assign varchar(10), time_assign varchar(8),
  date_done varchar(10), time_done varchar(8), date_close varchar(10), time_close varchar(8),
  date_deadline varchar(10), id_oper varchar(20)
);
create table matn_detail (
  id_matn_detail varchar(20) primary key,
  id_matn varchar(20), code_goods varchar(50), name_goods varchar(100),
  quantity double, price double, amt_total double,
  date_matn_detail varchar(10), time_matn_detail varchar(8)
);
create table proj (
  id_proj varchar(20) primary key,
  name_proj varchar(100), code_area varchar(20), date_begin varchar(10), date_end varchar(10), memo varchar(255)
);
create table soper (
  id_soper varchar(20) primary key,
  name_soper varchar(50), code_area varchar(20), phone varchar(100), email varchar(200), id_valid varchar(2)
);
create table soper_time (
  id_soper_time varchar(20) primary key,
  id_soper varchar(20), id_matn varchar(20), date_work varchar(10), time_begin varchar(8), time_end varchar(8),
  hours double, memo varchar(255), id_oper varchar(20)
);

-- 参数（003 ParaService）：ACD 规则、短号（id_type 0 为内部短号）
create table rule_acd (
  id_rule varchar(20) primary key,
  name_rule varchar(50), called varchar(30), phones varchar(255), mode_acd long, memo varchar(255)
);
create table shortphone (
  id_sphone varchar(20) primary key,
  sphone varchar(20), phone varchar(50), name varchar(50), id_type long
);
