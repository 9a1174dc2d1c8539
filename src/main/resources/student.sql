create table if not exists student (
	id int auto_increment primary key,
	sex varchar(10),
	address varchar(255)
) default charset=utf8mb4;
