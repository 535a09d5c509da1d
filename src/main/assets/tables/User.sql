create table User(Code VARCHAR(20) NOT NULL, Name VARCHAR(40), Surname VARCHAR(40), Status BYTE)
create unique index UserCodeKey on User(Code)
insert into User(Code, Name, Surname, Status) values('admin', 'Admin', 'User', 1)
