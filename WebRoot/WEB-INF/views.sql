-- 视图（UCanAccess 不能建视图，每次打开数据库时在底层 HSQLDB 中建立）

-- 客户（002）：客户与其所属区域名，联系人与其客户单位
create view v_cust as select c.*, a.name as name_area from cust c left join code_area a on c.id_area = a.code;
create view v_cust_detl as select d.*, c.unit from cust_detl d left join cust c on d.cust_id = c.cust_id;

-- 基础服务：v4 旧地区名的客户（mig4To5 的 dm_location 升级读它）
create view v_cust_location4 as select c.cust_id, c.contact, c.unit, c.id_location, l.name_location from cust c left join dm_location4 l on c.id_location = l.id_location;
