-- 初始数据（新建数据库时在 schema.sql 之后执行）
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010000', '总部', 3, '', '10010000', '13900000000', 'hq@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010100', '南京分部', 2, '10010100', '10010000', '13900000100', 'nj@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010101', '客服一组', 1, '10010100', '10010000', '13900000101', 'kf1@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010102', '客服二组', 1, '10010100', '10010000', '13900000102', 'kf2@example.com');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1000', '管理员', '10010101', '', '13800001000', 'admin@example.com', '1', '0');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1001', '张三', '10010102', '', '13800001001', 'zhang@example.com', '2', '0');
-- 项目与服务人员（1000 为未指定）
insert into proj (id_proj, name_proj, code_area, date_begin, date_end, memo) values ('1', '办公设备维护', '10010100', '2024-01-01', '2024-12-31', '');
insert into proj (id_proj, name_proj, code_area, date_begin, date_end, memo) values ('2', '网络布线', '10010100', '2024-03-01', '2024-09-30', '');
insert into soper (id_soper, name_soper, code_area, phone, email, id_valid) values ('1000', '未指定', '10010101', '', '', '0');
insert into soper (id_soper, name_soper, code_area, phone, email, id_valid) values ('1001', '李工', '10010101', '13800002001', 'li@example.com', '0');
insert into soper (id_soper, name_soper, code_area, phone, email, id_valid) values ('1002', '王工', '10010102', '13800002002', 'wang@example.com', '0');
