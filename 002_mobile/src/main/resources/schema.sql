-- Esquema PostgreSQL do GalriNia Mobile: as tabelas que o servidor mapeia e as
-- que as consultas nativas leem (caixa, empresa_configuracao, venda.valor_liquido).

CREATE SEQUENCE seq_hibernate;
CREATE SEQUENCE seq_usuario;
CREATE SEQUENCE seq_grupo_de_usuario_mobile;
CREATE SEQUENCE seq_produto_categoria;
CREATE SEQUENCE seq_produto_estoque;
CREATE SEQUENCE seq_venda_produto_adicional_grupo;
CREATE SEQUENCE seq_venda_produto_adicional;
CREATE SEQUENCE seq_produto;
CREATE SEQUENCE seq_informacao_pedido;
CREATE SEQUENCE seq_tipo_pagamento;
CREATE SEQUENCE seq_mesa;
CREATE SEQUENCE seq_venda;
CREATE SEQUENCE seq_venda_produto;
CREATE SEQUENCE seq_venda_produto_venda_produto_adicional;
CREATE SEQUENCE seq_venda_pagamento;
CREATE SEQUENCE seq_venda_pagamento_parcial;

CREATE TABLE empresa (
    id bigint PRIMARY KEY DEFAULT nextval('seq_hibernate'),
    nome_fantasia varchar(255),
    telefone varchar(255),
    logradouro varchar(255),
    cnpj varchar(20),
    contador_pedido integer DEFAULT 0,
    contador_pedido_cozinha integer DEFAULT 0,
    contador_delivery integer DEFAULT 0,
    contador_delivery_cozinha integer DEFAULT 0,
    venda_comanda_pedido_imprimir_agrupado_por_categoria boolean DEFAULT false
);

CREATE TABLE empresa_configuracao (
    id bigint PRIMARY KEY,
    venda_comanda_cobrar_taxa_garcom boolean,
    venda_comanda_taxa_garcom numeric(10,2),
    mesa_exibir_taxa_servico_no_item boolean
);

CREATE TABLE caixa (
    id bigint PRIMARY KEY,
    status boolean,
    dt_abertura timestamp
);

CREATE TABLE usuario (
    id bigint PRIMARY KEY DEFAULT nextval('seq_usuario'),
    username varchar(255) NOT NULL,
    password varchar(45) NOT NULL,
    vendedor boolean DEFAULT false,
    garcom boolean DEFAULT false,
    usuario_ativo_acesso_mobile boolean DEFAULT false,
    permissao_mobile_reimpressao boolean DEFAULT false,
    permissao_venda_remover_venda_com_mesa_andamento boolean DEFAULT false,
    permissao_mobile_unir_mesa boolean DEFAULT false,
    permissao_mobile_trocar_mesa boolean DEFAULT false
);

CREATE TABLE grupo_de_usuario_mobile (
    id bigint PRIMARY KEY DEFAULT nextval('seq_grupo_de_usuario_mobile'),
    nome varchar(255)
);

CREATE TABLE usuario_grupo_de_usuario_mobile (
    idusuario bigint NOT NULL REFERENCES usuario (id),
    idgrupo_de_usuario_mobile bigint NOT NULL REFERENCES grupo_de_usuario_mobile (id)
);

CREATE TABLE produto_categoria (
    id bigint PRIMARY KEY DEFAULT nextval('seq_produto_categoria'),
    descricao varchar(255),
    imprimir_pedido_agruado boolean DEFAULT false,
    imprimir_pedido_agruado_na_cozinha boolean DEFAULT false,
    imprimir_pedido_agruado_no_bar boolean DEFAULT false,
    imprimir_pedido_agruado_no_delivery boolean DEFAULT false
);

CREATE TABLE produto_estoque (
    id bigint PRIMARY KEY DEFAULT nextval('seq_produto_estoque'),
    estoque numeric(10,2) NOT NULL DEFAULT 0
);

CREATE TABLE venda_produto_adicional_grupo (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda_produto_adicional_grupo')
);

CREATE TABLE venda_produto_adicional (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda_produto_adicional'),
    nome varchar(255),
    valor numeric(10,2) DEFAULT 0,
    cobrado boolean DEFAULT false,
    sabor_pizza boolean DEFAULT false,
    idvenda_produto_adicional_grupo bigint REFERENCES venda_produto_adicional_grupo (id)
);

CREATE TABLE produto (
    id bigint PRIMARY KEY DEFAULT nextval('seq_produto'),
    codigo varchar(255),
    descricao varchar(255),
    imprimir_pedido boolean DEFAULT false,
    ativo boolean DEFAULT false,
    preco_venda numeric(10,2) NOT NULL DEFAULT 0,
    idproduto_estoque bigint REFERENCES produto_estoque (id),
    endereco_foto_diretorio varchar(1024),
    adicionais_gratis integer DEFAULT 0,
    permitir_adicionais boolean DEFAULT false,
    exbir_adicional_sabor_pizza boolean DEFAULT false,
    exibir_no_mobile boolean DEFAULT false,
    imprimir_na_cozinha boolean DEFAULT false,
    imprimir_no_delivery boolean DEFAULT false,
    imprimir_no_bar boolean DEFAULT false,
    imprimir_ficha_separada boolean DEFAULT false,
    produto_pesavel boolean DEFAULT false,
    idvenda_produto_adicional_grupo bigint REFERENCES venda_produto_adicional_grupo (id),
    idproduto_categoria bigint REFERENCES produto_categoria (id),
    limitar_adicionais boolean DEFAULT true
);

CREATE TABLE informacao_pedido (
    id bigint PRIMARY KEY DEFAULT nextval('seq_informacao_pedido'),
    descricao varchar(255)
);

CREATE TABLE tipo_pagamento (
    id bigint PRIMARY KEY DEFAULT nextval('seq_tipo_pagamento'),
    nome varchar(255),
    ordem_exibir integer
);

CREATE TABLE mesa (
    id bigint PRIMARY KEY DEFAULT nextval('seq_mesa'),
    numero integer,
    descricao varchar(255),
    ativa boolean DEFAULT false
);

CREATE TABLE venda (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda'),
    idusuario bigint REFERENCES usuario (id),
    idusuario_verificacao_item_entrega bigint REFERENCES usuario (id),
    idmesa bigint REFERENCES mesa (id),
    mesa varchar(255),
    descricao varchar(255),
    dt_venda timestamp,
    tipo_venda varchar(255),
    local_venda varchar(255),
    estado_venda varchar(255),
    operacao_comanda varchar(255),
    valor_total numeric(10,2),
    valor_total_processado numeric(10,2),
    valor_liquido numeric(10,2),
    idvenda_mesa_comanda_unir bigint,
    venda_externa boolean,
    venda_externa_finalizada boolean,
    venda_externa_confirmada boolean,
    venda_externa_data_entrega date,
    observacao_venda_externa varchar(1024),
    observacao varchar(1024),
    entrega_imediata boolean,
    verificado_itens_entrega boolean,
    data_hora_conferencia_item timestamp,
    modo_deliver boolean,
    numero_delivery integer,
    imprimir_no_delivery_na_cozinha boolean,
    delivery_impresso boolean
);

CREATE TABLE venda_produto (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda_produto'),
    idproduto bigint REFERENCES produto (id),
    descricao varchar(1024),
    idvenda bigint REFERENCES venda (id),
    quantidade numeric(10,3) NOT NULL,
    preco_unidade numeric(10,2) NOT NULL,
    valor_total numeric(10,2) NOT NULL,
    idoperador bigint REFERENCES usuario (id),
    cancelado boolean,
    verificado_item_entrega boolean,
    impresso_pedido boolean,
    observacao varchar(1024),
    data_hora_lancamento timestamp,
    numero_pedido integer,
    sequencia_cupom integer
);

CREATE TABLE venda_produto_venda_produto_adicional (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda_produto_venda_produto_adicional'),
    idvenda_produto bigint REFERENCES venda_produto (id),
    idvenda_produto_adicional bigint REFERENCES venda_produto_adicional (id),
    valor numeric(10,2)
);

CREATE TABLE venda_pagamento (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda_pagamento'),
    idvenda bigint REFERENCES venda (id),
    idtipo_pagamento bigint REFERENCES tipo_pagamento (id),
    valor numeric(10,2)
);

CREATE TABLE venda_pagamento_parcial (
    id bigint PRIMARY KEY DEFAULT nextval('seq_venda_pagamento_parcial'),
    idvenda bigint REFERENCES venda (id),
    idtipo_pagamento bigint REFERENCES tipo_pagamento (id),
    valor numeric(10,2)
);
