-- 初始数据（新建数据库时在 schema.sql 之后执行）
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010000', '总部', 3, '', '10010000', '13900000000', 'hq@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010100', '南京分部', 2, '10010100', '10010000', '13900000100', 'nj@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010101', '客服一组', 1, '10010100', '10010000', '13900000101', 'kf1@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010102', '客服二组', 1, '10010100', '10010000', '13900000102', 'kf2@example.com');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1000', '管理员', '10010101', '', '13800001000', 'admin@example.com', '1', '0');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1001', '张三', '10010102', '', '13800001001', 'zhang@example.com', '2', '0');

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
