-- 初始数据（新建数据库时在 schema.sql 之后执行）
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010000', '总部', 3, '', '10010000', '13900000000', 'hq@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010100', '南京分部', 2, '10010100', '10010000', '13900000100', 'nj@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010101', '客服一组', 1, '10010100', '10010000', '13900000101', 'kf1@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010102', '客服二组', 1, '10010100', '10010000', '13900000102', 'kf2@example.com');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1000', '管理员', '10010101', '', '13800001000', 'admin@example.com', '1', '0');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1001', '张三', '10010102', '', '13800001001', 'zhang@example.com', '2', '0');

-- 工作流：流程、状态（id_state, id_wrk, code, name）、动作（列的次序见 schema.sql；id_wrk_state 为下一状态，ids_prestate 为可执行的前状态，ids_role 为可执行的角色，
-- sms_/mail_/mq_ 的 creator/owner/assignor 为 1 时通知创建、所有、分配区域）
insert into wrk (code_wrk, name_wrk) values ('kme', '知识任务');
insert into wrk (code_wrk, name_wrk) values ('ques', '服务咨询');
insert into wrk (code_wrk, name_wrk) values ('matn', '服务单');
insert into wrk (code_wrk, name_wrk) values ('order', '订单');
insert into wrk (code_wrk, name_wrk) values ('puch', '采购单');
insert into wrk_state values ('10', 'kme', '0', '草稿');
insert into wrk_state values ('11', 'kme', '1', '新建');
insert into wrk_state values ('12', 'kme', '2', '已分配');
insert into wrk_state values ('13', 'kme', '3', '已完成');
insert into wrk_state values ('14', 'kme', '4', '已退回');
insert into wrk_state values ('15', 'kme', '5', '已关闭');
insert into wrk_state values ('16', 'kme', '6', '已取消');
insert into wrk_state values ('17', 'kme', '7', '处理中');
insert into wrk_state values ('20', 'ques', '0', '草稿');
insert into wrk_state values ('21', 'ques', '1', '新建');
insert into wrk_state values ('22', 'ques', '2', '已分配');
insert into wrk_state values ('23', 'ques', '3', '已完成');
insert into wrk_state values ('24', 'ques', '4', '已退回');
insert into wrk_state values ('25', 'ques', '5', '已关闭');
insert into wrk_state values ('26', 'ques', '6', '已取消');
insert into wrk_state values ('27', 'ques', '7', '处理中');
insert into wrk_state values ('30', 'matn', '0', '草稿');
insert into wrk_state values ('31', 'matn', '1', '新建');
insert into wrk_state values ('32', 'matn', '2', '已分配');
insert into wrk_state values ('33', 'matn', '3', '已完成');
insert into wrk_state values ('34', 'matn', '4', '已退回');
insert into wrk_state values ('35', 'matn', '5', '已关闭');
insert into wrk_state values ('36', 'matn', '6', '已取消');
insert into wrk_state values ('37', 'matn', '7', '处理中');
insert into wrk_state values ('40', 'order', '0', '草稿');
insert into wrk_state values ('41', 'order', '1', '新建');
insert into wrk_state values ('42', 'order', '2', '已分配');
insert into wrk_state values ('43', 'order', '3', '已完成');
insert into wrk_state values ('44', 'order', '4', '已退回');
insert into wrk_state values ('45', 'order', '5', '已关闭');
insert into wrk_state values ('46', 'order', '6', '已取消');
insert into wrk_state values ('47', 'order', '7', '处理中');
insert into wrk_state values ('50', 'puch', '0', '草稿');
insert into wrk_state values ('51', 'puch', '1', '新建');
insert into wrk_state values ('52', 'puch', '2', '已分配');
insert into wrk_state values ('53', 'puch', '3', '已完成');
insert into wrk_state values ('54', 'puch', '4', '已退回');
insert into wrk_state values ('55', 'puch', '5', '已关闭');
insert into wrk_state values ('56', 'puch', '6', '已取消');
insert into wrk_state values ('57', 'puch', '7', '处理中');
insert into wrk_action values ('101', 'kme', 'create', '新建', '1', '0', '1,2', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('102', 'kme', 'assign', '分配', '2', '1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('103', 'kme', 'done', '完成', '3', '2,7', '1,2', '0', '0', '1', '', '0', '0', '1', '', '0', '0', '1', '');
insert into wrk_action values ('104', 'kme', 'return', '退回', '4', '2,3,7', '1,2', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('105', 'kme', 'close', '关闭', '5', '3,6', '1', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('106', 'kme', 'cancel', '取消', '6', '0,1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('107', 'kme', 'handle', '处理', '7', '2', '1,2', '0', '0', '0', '', '0', '0', '0', '', '0', '0', '0', '');
insert into wrk_action values ('201', 'ques', 'create', '新建', '1', '0', '1,2', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('202', 'ques', 'assign', '分配', '2', '1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('203', 'ques', 'done', '完成', '3', '2,7', '1,2', '0', '0', '1', '', '0', '0', '1', '', '0', '0', '1', '');
insert into wrk_action values ('204', 'ques', 'return', '退回', '4', '2,3,7', '1,2', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('205', 'ques', 'close', '关闭', '5', '3,6', '1', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('206', 'ques', 'cancel', '取消', '6', '0,1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('207', 'ques', 'handle', '处理', '7', '2', '1,2', '0', '0', '0', '', '0', '0', '0', '', '0', '0', '0', '');
insert into wrk_action values ('301', 'matn', 'create', '新建', '1', '0', '1,2', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('302', 'matn', 'assign', '分配', '2', '1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('303', 'matn', 'done', '完成', '3', '2,7', '1,2', '0', '0', '1', '', '0', '0', '1', '', '0', '0', '1', '');
insert into wrk_action values ('304', 'matn', 'return', '退回', '4', '2,3,7', '1,2', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('305', 'matn', 'close', '关闭', '5', '3,6', '1', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('306', 'matn', 'cancel', '取消', '6', '0,1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('307', 'matn', 'handle', '处理', '7', '2', '1,2', '0', '0', '0', '', '0', '0', '0', '', '0', '0', '0', '');
insert into wrk_action values ('401', 'order', 'create', '新建', '1', '0', '1,2', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('402', 'order', 'assign', '分配', '2', '1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('403', 'order', 'done', '完成', '3', '2,7', '1,2', '0', '0', '1', '', '0', '0', '1', '', '0', '0', '1', '');
insert into wrk_action values ('404', 'order', 'return', '退回', '4', '2,3,7', '1,2', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('405', 'order', 'close', '关闭', '5', '3,6', '1', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('406', 'order', 'cancel', '取消', '6', '0,1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('407', 'order', 'handle', '处理', '7', '2', '1,2', '0', '0', '0', '', '0', '0', '0', '', '0', '0', '0', '');
insert into wrk_action values ('501', 'puch', 'create', '新建', '1', '0', '1,2', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('502', 'puch', 'assign', '分配', '2', '1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('503', 'puch', 'done', '完成', '3', '2,7', '1,2', '0', '0', '1', '', '0', '0', '1', '', '0', '0', '1', '');
insert into wrk_action values ('504', 'puch', 'return', '退回', '4', '2,3,7', '1,2', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('505', 'puch', 'close', '关闭', '5', '3,6', '1', '1', '0', '0', '', '1', '0', '0', '', '1', '0', '0', '');
insert into wrk_action values ('506', 'puch', 'cancel', '取消', '6', '0,1,2,4', '1', '0', '1', '0', '', '0', '1', '0', '', '0', '1', '0', '');
insert into wrk_action values ('507', 'puch', 'handle', '处理', '7', '2', '1,2', '0', '0', '0', '', '0', '0', '0', '', '0', '0', '0', '');

-- 销售：商品与库存
insert into goods (id_goods, code_goods, name_goods, spec, unit, price, memo) values ('1', 'P001', '激光打印机', 'A4', '台', 1200, '');
insert into goods (id_goods, code_goods, name_goods, spec, unit, price, memo) values ('2', 'P002', '硒鼓', '黑色', '个', 300, '');
insert into stk (id_goods, qty, dt_last) values ('1', 10, '2024-01-01');

-- 基础服务：地区、号段（手机前 7 位、固话区号）、v4 旧地区、回呼黑名单
insert into dm_location (id_location, code_location, name_location, name_location2, name_location3) values (100100, '100100', '其它', '其它', '其它');
insert into dm_location (id_location, code_location, name_location, name_location2, name_location3) values (320100, '320100', '江苏南京', '南京', '江苏');
insert into dm_location (id_location, code_location, name_location, name_location2, name_location3) values (450100, '450100', '广西南宁', '南宁', '广西');
insert into dm_phone_loc (prefix, location, id_location) values ('1390000', '江苏南京移动025', 320100);
insert into dm_phone_loc (prefix, location, id_location) values ('1390771', '广西南宁移动0771', 450100);
insert into dm_phone_loc (prefix, location, id_location) values ('025', '江苏南京025', 320100);
insert into dm_phone_loc (prefix, location, id_location) values ('0771', '广西南宁0771', 450100);
insert into dm_location4 (id_location, name_location) values ('25', '南京');
insert into dm_location4 (id_location, name_location) values ('771', '南宁');
insert into cb_black (phone, memo) values ('02566668888', '骚扰号码');

-- 项目与服务人员（1000 为未指定）
insert into proj (id_proj, name_proj, code_area, date_begin, date_end, memo) values ('1', '办公设备维护', '10010100', '2024-01-01', '2024-12-31', '');
insert into proj (id_proj, name_proj, code_area, date_begin, date_end, memo) values ('2', '网络布线', '10010100', '2024-03-01', '2024-09-30', '');
insert into soper (id_soper, name_soper, code_area, phone, email, id_valid) values ('1000', '未指定', '10010101', '', '', '0');
insert into soper (id_soper, name_soper, code_area, phone, email, id_valid) values ('1001', '李工', '10010101', '13800002001', 'li@example.com', '0');
insert into soper (id_soper, name_soper, code_area, phone, email, id_valid) values ('1002', '王工', '10010102', '13800002002', 'wang@example.com', '0');

-- 参数（003 ParaService）：ACD 规则与短号
insert into rule_acd (id_rule, name_rule, called, phones, mode_acd, memo) values ('1', '客服热线', '4008000000', '8001,8002', 0, '顺序振铃');
insert into shortphone (id_sphone, sphone, phone, name, id_type) values ('1', '601', '13900000101', '客服一组', 0);
insert into shortphone (id_sphone, sphone, phone, name, id_type) values ('2', '901', '02580000000', '外线', 1);
