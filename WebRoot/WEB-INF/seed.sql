-- 初始数据（新建数据库时在 schema.sql 之后执行）
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010000', '总部', 3, '', '10010000', '13900000000', 'hq@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010100', '南京分部', 2, '10010100', '10010000', '13900000100', 'nj@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010101', '客服一组', 1, '10010100', '10010000', '13900000101', 'kf1@example.com');
insert into code_area (code, name, area_level, code_area2, code_area3, phone, email) values ('10010102', '客服二组', 1, '10010100', '10010000', '13900000102', 'kf2@example.com');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1000', '管理员', '10010101', '', '13800001000', 'admin@example.com', '1', '0');
insert into dm_oper (id_oper, name_oper, code_area, passwd, phone, email, ids_role, id_valid) values ('1001', '张三', '10010102', '', '13800001001', 'zhang@example.com', '2', '0');
-- 销售：商品与库存
insert into goods (id_goods, code_goods, name_goods, spec, unit, price, memo) values ('1', 'P001', '激光打印机', 'A4', '台', 1200, '');
insert into goods (id_goods, code_goods, name_goods, spec, unit, price, memo) values ('2', 'P002', '硒鼓', '黑色', '个', 300, '');
insert into stk (id_goods, qty, dt_last) values ('1', 10, '2024-01-01');
